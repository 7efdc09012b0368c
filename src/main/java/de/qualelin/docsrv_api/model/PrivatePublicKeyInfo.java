/*
 * Holds a key identifier and a display name as a mutable JSON bean. Jackson builds it through the
 * no-argument constructor and then fills it through the annotated setters, while calling code can
 * build it with the chained methods instead. Both fields start null and nothing checks them, so
 * equals, hashCode and toString all treat null as an ordinary value.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Fixes the output key order to ppkId and then verboseName.
 */
@JsonPropertyOrder({
  PrivatePublicKeyInfo.JSON_PROPERTY_PPK_ID,
  PrivatePublicKeyInfo.JSON_PROPERTY_VERBOSE_NAME
})
public class PrivatePublicKeyInfo {
  public static final String JSON_PROPERTY_PPK_ID = "ppkId";
  private String ppkId;

  public static final String JSON_PROPERTY_VERBOSE_NAME = "verboseName";
  private String verboseName;

  public PrivatePublicKeyInfo() { 
  }

  // Returns this instead of void so calls can chain, for example new
  // PrivatePublicKeyInfo().ppkId(a).verboseName(b); the void setter stays for Jackson and other
  // bean tools.
  public PrivatePublicKeyInfo ppkId(String ppkId) {
    this.ppkId = ppkId;
    return this;
  }

  /**
   * Get ppkId
   * @return ppkId
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_PPK_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getPpkId() {
    return ppkId;
  }


  @JsonProperty(JSON_PROPERTY_PPK_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPpkId(String ppkId) {
    this.ppkId = ppkId;
  }

  public PrivatePublicKeyInfo verboseName(String verboseName) {
    this.verboseName = verboseName;
    return this;
  }

  /**
   * Get verboseName
   * @return verboseName
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_VERBOSE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getVerboseName() {
    return verboseName;
  }


  @JsonProperty(JSON_PROPERTY_VERBOSE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setVerboseName(String verboseName) {
    this.verboseName = verboseName;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PrivatePublicKeyInfo privatePublicKeyInfo = (PrivatePublicKeyInfo) o;
    return Objects.equals(this.ppkId, privatePublicKeyInfo.ppkId) &&
        Objects.equals(this.verboseName, privatePublicKeyInfo.verboseName);
  }

  @Override
  public int hashCode() {
    // Covers the same two fields as equals, so equal objects hash alike; changing a field after
    // the object is used as a hash key changes its hash.
    return Objects.hash(ppkId, verboseName);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PrivatePublicKeyInfo {\n");
    sb.append("    ppkId: ").append(toIndentedString(ppkId)).append("\n");
    sb.append("    verboseName: ").append(toIndentedString(verboseName)).append("\n");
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
    // Indents every line after the first by four spaces so that a multi-line value lines up under
    // its label, for example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }

}
