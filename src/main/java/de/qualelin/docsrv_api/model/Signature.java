/*
 * Carries one signature: a role string and its signature data, bound to JSON with Jackson. Fluent
 * setters allow chaining, and annotated getters and setters map the fields to "role" and "data",
 * written in that order. equals, hashCode and toString delegate to the nested data object for its
 * part, so their results depend on how DoctagSignatureData implements them.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * One signature of a document: the signer's role and the signed data.
 */
@JsonPropertyOrder({
  // The written JSON always has role before data.
  Signature.JSON_PROPERTY_ROLE,
  Signature.JSON_PROPERTY_DATA
})

public class Signature {
  public static final String JSON_PROPERTY_ROLE = "role";
  private String role;

  public static final String JSON_PROPERTY_DATA = "data";
  // A nested object; Jackson binds it through that class's own properties.
  private DoctagSignatureData data;

  // An empty signature for Jackson to fill through the setters.
  public Signature() { 
  }

  public Signature role(String role) {
    this.role = role;
    return this;
  }

   /**
   * Get role
   * @return role
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_ROLE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getRole() {
    return role;
  }


  @JsonProperty(value = JSON_PROPERTY_ROLE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setRole(String role) {
    this.role = role;
  }


  // Returns this, so role and data can be set in one chained expression.
  public Signature data(DoctagSignatureData data) {
    this.data = data;
    return this;
  }

   /**
   * Get data
   * @return data
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public DoctagSignatureData getData() {
    return data;
  }


  // Annotated like the getter, so the "data" key is read back into this field.
  @JsonProperty(value = JSON_PROPERTY_DATA)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setData(DoctagSignatureData data) {
    this.data = data;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Signature signature = (Signature) o;
    // Objects.equals hands the data comparison to DoctagSignatureData.equals when both are
    // non-null.
    return Objects.equals(this.role, signature.role) &&
        Objects.equals(this.data, signature.data);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields equals compares, so the equals and hashCode contract holds as long as
    // DoctagSignatureData keeps it too.
    return Objects.hash(role, data);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Signature {\n");
    sb.append("    role: ").append(toIndentedString(role)).append("\n");
    sb.append("    data: ").append(toIndentedString(data)).append("\n");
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
    // The nested data's own multi-line toString is indented one level, so its lines sit under
    // "data:".
    return o.toString().replace("\n", "\n    ");
  }

}
