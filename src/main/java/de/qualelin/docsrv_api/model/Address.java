/*
 * Holds an address with a street and a city for JSON binding with Jackson. Each field has a fluent
 * setter that returns this for chaining, plus a getter and setter annotated with the field's JSON
 * name. Serialization therefore writes "street" then "city" under the names in the constants.
 * equals and hashCode cover both fields, and toString prints a block that nests when embedded.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * The postal address of a public key's owner.
 */
@JsonPropertyOrder({
  // Fixes the output order of the fields, independent of declaration or reflection order.
  Address.JSON_PROPERTY_STREET,
  Address.JSON_PROPERTY_CITY
})

public class Address {
  // The annotations below use this constant, so the JSON name is defined in one place.
  public static final String JSON_PROPERTY_STREET = "street";
  private String street;

  public static final String JSON_PROPERTY_CITY = "city";
  private String city;

  // The no-argument constructor lets Jackson create the object before setting the fields.
  public Address() { 
  }

  public Address street(String street) {
    this.street = street;
    return this;
  }

   /**
   * Get street
   * @return street
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_STREET)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getStreet() {
    return street;
  }


  // The setter carries the same JSON name as the getter, so reading and writing use one key.
  @JsonProperty(value = JSON_PROPERTY_STREET)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setStreet(String street) {
    this.street = street;
  }


  public Address city(String city) {
    this.city = city;
    return this;
  }

   /**
   * Get city
   * @return city
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_CITY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getCity() {
    return city;
  }


  @JsonProperty(value = JSON_PROPERTY_CITY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCity(String city) {
    this.city = city;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing exact classes means a subclass instance never equals an Address.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Address address = (Address) o;
    return Objects.equals(this.street, address.street) &&
        Objects.equals(this.city, address.city);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal addresses hash alike; null fields are allowed.
    return Objects.hash(street, city);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Address {\n");
    sb.append("    street: ").append(toIndentedString(street)).append("\n");
    sb.append("    city: ").append(toIndentedString(city)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    // Indents every line after the first, so a multi-line value nests under its field.
    return o.toString().replace("\n", "\n    ");
  }

}
