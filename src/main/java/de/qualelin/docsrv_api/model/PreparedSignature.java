/*
 * Pairs a list of PrivatePublicKeyInfo items with one Workflow as a mutable Jackson bean with
 * fixed key order. The list starts null and is created on the first addAvailableKeysItem call,
 * while availableKeys(...) and setAvailableKeys store the caller's list itself. equals, hashCode
 * and toString cover both fields.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonPropertyOrder({
  PreparedSignature.JSON_PROPERTY_AVAILABLE_KEYS,
  PreparedSignature.JSON_PROPERTY_WORKFLOW
})

public class PreparedSignature {
  public static final String JSON_PROPERTY_AVAILABLE_KEYS = "availableKeys";
  // Stays null until a list is set or an item added, so null and an empty list remain different
  // for equals and serialization.
  private List<PrivatePublicKeyInfo> availableKeys = null;

  public static final String JSON_PROPERTY_WORKFLOW = "workflow";
  private Workflow workflow;

  public PreparedSignature() { 
  }

  // Stores the given list reference, so adds made later through addAvailableKeysItem change the
  // caller's list.
  public PreparedSignature availableKeys(List<PrivatePublicKeyInfo> availableKeys) {
    this.availableKeys = availableKeys;
    return this;
  }

  // Creates an ArrayList on the first call and appends; duplicates and null items are kept.
  public PreparedSignature addAvailableKeysItem(PrivatePublicKeyInfo availableKeysItem) {
    if (this.availableKeys == null) {
      this.availableKeys = new ArrayList<>();
    }
    this.availableKeys.add(availableKeysItem);
    return this;
  }

   /**
   * Get availableKeys
   * @return availableKeys
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_AVAILABLE_KEYS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public List<PrivatePublicKeyInfo> getAvailableKeys() {
    return availableKeys;
  }


  @JsonProperty(value = JSON_PROPERTY_AVAILABLE_KEYS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAvailableKeys(List<PrivatePublicKeyInfo> availableKeys) {
    this.availableKeys = availableKeys;
  }


  public PreparedSignature workflow(Workflow workflow) {
    this.workflow = workflow;
    return this;
  }

   /**
   * Get workflow
   * @return workflow
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_WORKFLOW)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public Workflow getWorkflow() {
    return workflow;
  }


  @JsonProperty(value = JSON_PROPERTY_WORKFLOW)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setWorkflow(Workflow workflow) {
    this.workflow = workflow;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PreparedSignature preparedSignature = (PreparedSignature) o;
    // Compares the key lists element by element in order and the workflows through
    // Workflow.equals; both nulls count as equal.
    return Objects.equals(this.availableKeys, preparedSignature.availableKeys) &&
        Objects.equals(this.workflow, preparedSignature.workflow);
  }

  @Override
  public int hashCode() {
    return Objects.hash(availableKeys, workflow);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PreparedSignature {\n");
    sb.append("    availableKeys: ").append(toIndentedString(availableKeys)).append("\n");
    sb.append("    workflow: ").append(toIndentedString(workflow)).append("\n");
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
    // Indents continuation lines by four spaces so nested key and workflow text lines up under its
    // label.
    return o.toString().replace("\n", "\n    ");
  }

}
