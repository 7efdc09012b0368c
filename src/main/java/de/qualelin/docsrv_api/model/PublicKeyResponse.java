/*
 * Carries one public key entry as a JSON bean: a creation time, an owner and the owner's address,
 * the key text, a signing instance name, a display name and a nested PublicKeyVerification.
 * Jackson reads and writes it through the annotated getters and setters, while calling code can
 * build it with the chained methods that return this. Every field starts null and no method checks
 * its input, so any subset of fields may be present. equals, hashCode and toString go over the
 * same seven fields, and the nested objects take part through their own equals, hashCode and
 * toString.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Output key order follows this list, not the order in which the fields are declared. A new
 * property needs a constant here and matching entries in equals, hashCode and toString, because
 * each of them lists the fields by hand.
 */
@JsonPropertyOrder({
  PublicKeyResponse.JSON_PROPERTY_CREATED,
  PublicKeyResponse.JSON_PROPERTY_OWNER,
  PublicKeyResponse.JSON_PROPERTY_OWNER_ADDRESS,
  PublicKeyResponse.JSON_PROPERTY_PUBLIC_KEY,
  PublicKeyResponse.JSON_PROPERTY_SIGNING_DOCTAG_INSTANCE,
  PublicKeyResponse.JSON_PROPERTY_VERBOSE_NAME,
  PublicKeyResponse.JSON_PROPERTY_VERIFICATION
})
public class PublicKeyResponse {
  public static final String JSON_PROPERTY_CREATED = "created";
  // Kept as plain text and never parsed, so two values that name the same instant in different
  // formats compare unequal in equals.
  private String created;

  public static final String JSON_PROPERTY_OWNER = "owner";
  // The chained method and the setter store the given object by reference, so later changes made
  // to that object show up in this response.
  private Person owner;

  public static final String JSON_PROPERTY_OWNER_ADDRESS = "ownerAddress";
  private Address ownerAddress;

  public static final String JSON_PROPERTY_PUBLIC_KEY = "publicKey";
  private String publicKey;

  public static final String JSON_PROPERTY_SIGNING_DOCTAG_INSTANCE = "signingDoctagInstance";
  private String signingDoctagInstance;

  public static final String JSON_PROPERTY_VERBOSE_NAME = "verboseName";
  private String verboseName;

  public static final String JSON_PROPERTY_VERIFICATION = "verification";
  private PublicKeyVerification verification;

  public PublicKeyResponse() { 
  }

  public PublicKeyResponse created(String created) {
    this.created = created;
    return this;
  }

  /**
   * Get created
   * @return created
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_CREATED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getCreated() {
    return created;
  }


  // @JsonProperty on both the setter and the getter binds one key for reading and for writing, so
  // changing JSON_PROPERTY_CREATED renames the key in both directions. USE_DEFAULTS leaves null
  // handling to the class or mapper default, so whether a null field is written or dropped depends
  // on the ObjectMapper configuration.
  @JsonProperty(JSON_PROPERTY_CREATED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCreated(String created) {
    this.created = created;
  }

  public PublicKeyResponse owner(Person owner) {
    this.owner = owner;
    return this;
  }

  /**
   * Get owner
   * @return owner
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_OWNER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Person getOwner() {
    return owner;
  }


  @JsonProperty(JSON_PROPERTY_OWNER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setOwner(Person owner) {
    this.owner = owner;
  }

  public PublicKeyResponse ownerAddress(Address ownerAddress) {
    this.ownerAddress = ownerAddress;
    return this;
  }

  /**
   * Get ownerAddress
   * @return ownerAddress
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_OWNER_ADDRESS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Address getOwnerAddress() {
    return ownerAddress;
  }


  @JsonProperty(JSON_PROPERTY_OWNER_ADDRESS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setOwnerAddress(Address ownerAddress) {
    this.ownerAddress = ownerAddress;
  }

  public PublicKeyResponse publicKey(String publicKey) {
    this.publicKey = publicKey;
    return this;
  }

  /**
   * Get publicKey
   * @return publicKey
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_PUBLIC_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getPublicKey() {
    return publicKey;
  }


  @JsonProperty(JSON_PROPERTY_PUBLIC_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPublicKey(String publicKey) {
    this.publicKey = publicKey;
  }

  public PublicKeyResponse signingDoctagInstance(String signingDoctagInstance) {
    this.signingDoctagInstance = signingDoctagInstance;
    return this;
  }

  /**
   * Get signingDoctagInstance
   * @return signingDoctagInstance
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_SIGNING_DOCTAG_INSTANCE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSigningDoctagInstance() {
    return signingDoctagInstance;
  }


  @JsonProperty(JSON_PROPERTY_SIGNING_DOCTAG_INSTANCE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSigningDoctagInstance(String signingDoctagInstance) {
    this.signingDoctagInstance = signingDoctagInstance;
  }

  public PublicKeyResponse verboseName(String verboseName) {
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

  // Stores the nested verification object. If it is null, the key is written or left out as the
  // mapper's inclusion default decides.
  public PublicKeyResponse verification(PublicKeyVerification verification) {
    this.verification = verification;
    return this;
  }

  /**
   * Get verification
   * @return verification
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_VERIFICATION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public PublicKeyVerification getVerification() {
    return verification;
  }


  @JsonProperty(JSON_PROPERTY_VERIFICATION)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setVerification(PublicKeyVerification verification) {
    this.verification = verification;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PublicKeyResponse publicKeyResponse = (PublicKeyResponse) o;
    // owner, ownerAddress and verification are compared through their own equals, so this check
    // goes only as deep as those types make it; two null fields count as equal.
    return Objects.equals(this.created, publicKeyResponse.created) &&
        Objects.equals(this.owner, publicKeyResponse.owner) &&
        Objects.equals(this.ownerAddress, publicKeyResponse.ownerAddress) &&
        Objects.equals(this.publicKey, publicKeyResponse.publicKey) &&
        Objects.equals(this.signingDoctagInstance, publicKeyResponse.signingDoctagInstance) &&
        Objects.equals(this.verboseName, publicKeyResponse.verboseName) &&
        Objects.equals(this.verification, publicKeyResponse.verification);
  }

  @Override
  public int hashCode() {
    // The argument order here affects only the hash value. The list must name the same fields as
    // equals so that equal objects keep equal hashes.
    return Objects.hash(created, owner, ownerAddress, publicKey, signingDoctagInstance, verboseName, verification);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PublicKeyResponse {\n");
    sb.append("    created: ").append(toIndentedString(created)).append("\n");
    // Nested objects go through toIndentedString, so their own multi-line text is pushed one level
    // in under its label.
    sb.append("    owner: ").append(toIndentedString(owner)).append("\n");
    sb.append("    ownerAddress: ").append(toIndentedString(ownerAddress)).append("\n");
    sb.append("    publicKey: ").append(toIndentedString(publicKey)).append("\n");
    sb.append("    signingDoctagInstance: ").append(toIndentedString(signingDoctagInstance)).append("\n");
    sb.append("    verboseName: ").append(toIndentedString(verboseName)).append("\n");
    sb.append("    verification: ").append(toIndentedString(verification)).append("\n");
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
    // Replaces each newline with a newline followed by four spaces, for example "x\ny" becomes
    // "x\n    y"; a null value prints as the word null.
    return o.toString().replace("\n", "\n    ");
  }

}
