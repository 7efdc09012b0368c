/*
 * Holds a workflow's name for JSON binding with Jackson under the key "name". The fluent setter
 * returns this, and the annotated getter and setter make reading and writing use the same key.
 * equals and hashCode depend on the name alone, so two workflows with the same name, or both
 * without one, are equal.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * The workflow a document is signed along.
 */
@JsonPropertyOrder({
  Workflow.JSON_PROPERTY_NAME
})

public class Workflow {
  // The constant is shared by the order list and the annotations below.
  public static final String JSON_PROPERTY_NAME = "name";
  private String name;

  // Lets Jackson create an empty workflow before setting its name.
  public Workflow() { 
  }

  public Workflow name(String name) {
    this.name = name;
    return this;
  }

   /**
   * Get name
   * @return name
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getName() {
    return name;
  }


  @JsonProperty(value = JSON_PROPERTY_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setName(String name) {
    this.name = name;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Only an object of exactly this class can be equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Workflow workflow = (Workflow) o;
    return Objects.equals(this.name, workflow.name);
  }

  @Override
  public int hashCode() {
    // Hashes the single field equals compares.
    return Objects.hash(name);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Workflow {\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // An unset name is printed as null.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
