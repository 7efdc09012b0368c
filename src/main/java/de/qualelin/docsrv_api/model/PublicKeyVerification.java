/*
 * Records the verification state of a public key entry as a JSON bean. It holds two Boolean flags
 * for the address and the signing instance, a signature over the entry, a validity time and a
 * signing time, and the party and key that signed. PublicKeyResponse holds one of these in its
 * verification field, so it is written as a nested JSON object there. Fields are set by Jackson
 * through the annotated setters or by the chained methods, and all seven start null. Nothing here
 * checks a signature or a time: the values are carried as given and compared as exact text or
 * Boolean values.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Fixes the order in which the seven keys are written; a new field needs a constant here as well
 * as entries in equals, hashCode and toString.
 */
@JsonPropertyOrder({
  PublicKeyVerification.JSON_PROPERTY_IS_ADDRESS_VERIFIED,
  PublicKeyVerification.JSON_PROPERTY_IS_SIGNING_DOCTAG_INSTANCE_VERIFIED,
  PublicKeyVerification.JSON_PROPERTY_SIGNATURE_OF_PUBLIC_KEY_ENTRY,
  PublicKeyVerification.JSON_PROPERTY_SIGNATURE_VALID_UNTIL,
  PublicKeyVerification.JSON_PROPERTY_SIGNED_AT,
  PublicKeyVerification.JSON_PROPERTY_SIGNED_BY_PARTY,
  PublicKeyVerification.JSON_PROPERTY_SIGNED_BY_PUBLIC_KEY
})
public class PublicKeyVerification {
  public static final String JSON_PROPERTY_IS_ADDRESS_VERIFIED = "isAddressVerified";
  // Uses Boolean rather than boolean so that a missing JSON key stays null, which is distinct from
  // an explicit false. Code that unboxes it, as in if (getIsAddressVerified()), throws a
  // NullPointerException when the value is null.
  private Boolean isAddressVerified;

  public static final String JSON_PROPERTY_IS_SIGNING_DOCTAG_INSTANCE_VERIFIED = "isSigningDoctagInstanceVerified";
  // Follows the same three-valued rule as isAddressVerified: true, false or null for absent.
  private Boolean isSigningDoctagInstanceVerified;

  public static final String JSON_PROPERTY_SIGNATURE_OF_PUBLIC_KEY_ENTRY = "signatureOfPublicKeyEntry";
  // Held as an opaque string; equals compares it by exact text.
  private String signatureOfPublicKeyEntry;

  public static final String JSON_PROPERTY_SIGNATURE_VALID_UNTIL = "signatureValidUntil";
  // Held as a string rather than a date type, so this class does no ordering or expiry check, and
  // a caller must parse it before comparing it as a time.
  private String signatureValidUntil;

  public static final String JSON_PROPERTY_SIGNED_AT = "signedAt";
  private String signedAt;

  public static final String JSON_PROPERTY_SIGNED_BY_PARTY = "signedByParty";
  private String signedByParty;

  public static final String JSON_PROPERTY_SIGNED_BY_PUBLIC_KEY = "signedByPublicKey";
  private String signedByPublicKey;

  public PublicKeyVerification() { 
  }

  // In chained form, new PublicKeyVerification().isAddressVerified(true).signedAt(t) sets two
  // fields and leaves the other five null.
  public PublicKeyVerification isAddressVerified(Boolean isAddressVerified) {
    this.isAddressVerified = isAddressVerified;
    return this;
  }

  /**
   * Get isAddressVerified
   * @return isAddressVerified
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_IS_ADDRESS_VERIFIED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getIsAddressVerified() {
    return isAddressVerified;
  }


  // Pins the key to the constant for reading as well as writing, so it does not depend on how
  // Jackson derives a name from an accessor that starts with getIs or setIs.
  @JsonProperty(JSON_PROPERTY_IS_ADDRESS_VERIFIED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsAddressVerified(Boolean isAddressVerified) {
    this.isAddressVerified = isAddressVerified;
  }

  public PublicKeyVerification isSigningDoctagInstanceVerified(Boolean isSigningDoctagInstanceVerified) {
    this.isSigningDoctagInstanceVerified = isSigningDoctagInstanceVerified;
    return this;
  }

  /**
   * Get isSigningDoctagInstanceVerified
   * @return isSigningDoctagInstanceVerified
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_IS_SIGNING_DOCTAG_INSTANCE_VERIFIED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public Boolean getIsSigningDoctagInstanceVerified() {
    return isSigningDoctagInstanceVerified;
  }


  @JsonProperty(JSON_PROPERTY_IS_SIGNING_DOCTAG_INSTANCE_VERIFIED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsSigningDoctagInstanceVerified(Boolean isSigningDoctagInstanceVerified) {
    this.isSigningDoctagInstanceVerified = isSigningDoctagInstanceVerified;
  }

  public PublicKeyVerification signatureOfPublicKeyEntry(String signatureOfPublicKeyEntry) {
    this.signatureOfPublicKeyEntry = signatureOfPublicKeyEntry;
    return this;
  }

  /**
   * Get signatureOfPublicKeyEntry
   * @return signatureOfPublicKeyEntry
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_SIGNATURE_OF_PUBLIC_KEY_ENTRY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSignatureOfPublicKeyEntry() {
    return signatureOfPublicKeyEntry;
  }


  @JsonProperty(JSON_PROPERTY_SIGNATURE_OF_PUBLIC_KEY_ENTRY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSignatureOfPublicKeyEntry(String signatureOfPublicKeyEntry) {
    this.signatureOfPublicKeyEntry = signatureOfPublicKeyEntry;
  }

  public PublicKeyVerification signatureValidUntil(String signatureValidUntil) {
    this.signatureValidUntil = signatureValidUntil;
    return this;
  }

  /**
   * Get signatureValidUntil
   * @return signatureValidUntil
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_SIGNATURE_VALID_UNTIL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSignatureValidUntil() {
    return signatureValidUntil;
  }


  @JsonProperty(JSON_PROPERTY_SIGNATURE_VALID_UNTIL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSignatureValidUntil(String signatureValidUntil) {
    this.signatureValidUntil = signatureValidUntil;
  }

  public PublicKeyVerification signedAt(String signedAt) {
    this.signedAt = signedAt;
    return this;
  }

  /**
   * Get signedAt
   * @return signedAt
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_SIGNED_AT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSignedAt() {
    return signedAt;
  }


  @JsonProperty(JSON_PROPERTY_SIGNED_AT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSignedAt(String signedAt) {
    this.signedAt = signedAt;
  }

  public PublicKeyVerification signedByParty(String signedByParty) {
    this.signedByParty = signedByParty;
    return this;
  }

  /**
   * Get signedByParty
   * @return signedByParty
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_SIGNED_BY_PARTY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSignedByParty() {
    return signedByParty;
  }


  @JsonProperty(JSON_PROPERTY_SIGNED_BY_PARTY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSignedByParty(String signedByParty) {
    this.signedByParty = signedByParty;
  }

  public PublicKeyVerification signedByPublicKey(String signedByPublicKey) {
    this.signedByPublicKey = signedByPublicKey;
    return this;
  }

  /**
   * Get signedByPublicKey
   * @return signedByPublicKey
  **/
  @Nullable
  @ApiModelProperty(value = "")
  @JsonProperty(JSON_PROPERTY_SIGNED_BY_PUBLIC_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

  public String getSignedByPublicKey() {
    return signedByPublicKey;
  }


  @JsonProperty(JSON_PROPERTY_SIGNED_BY_PUBLIC_KEY)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSignedByPublicKey(String signedByPublicKey) {
    this.signedByPublicKey = signedByPublicKey;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Checking getClass() rather than instanceof means a subclass instance never equals a plain
    // PublicKeyVerification, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PublicKeyVerification publicKeyVerification = (PublicKeyVerification) o;
    // The Boolean fields are compared by value through Objects.equals, so null against false
    // counts as a difference, and two nulls match.
    return Objects.equals(this.isAddressVerified, publicKeyVerification.isAddressVerified) &&
        Objects.equals(this.isSigningDoctagInstanceVerified, publicKeyVerification.isSigningDoctagInstanceVerified) &&
        Objects.equals(this.signatureOfPublicKeyEntry, publicKeyVerification.signatureOfPublicKeyEntry) &&
        Objects.equals(this.signatureValidUntil, publicKeyVerification.signatureValidUntil) &&
        Objects.equals(this.signedAt, publicKeyVerification.signedAt) &&
        Objects.equals(this.signedByParty, publicKeyVerification.signedByParty) &&
        Objects.equals(this.signedByPublicKey, publicKeyVerification.signedByPublicKey);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal objects hash alike. Changing any
    // field while the object is stored as a hash key changes its hash.
    return Objects.hash(isAddressVerified, isSigningDoctagInstanceVerified, signatureOfPublicKeyEntry, signatureValidUntil, signedAt, signedByParty, signedByPublicKey);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PublicKeyVerification {\n");
    // A Boolean field prints as true, false or the word null through toIndentedString.
    sb.append("    isAddressVerified: ").append(toIndentedString(isAddressVerified)).append("\n");
    sb.append("    isSigningDoctagInstanceVerified: ").append(toIndentedString(isSigningDoctagInstanceVerified)).append("\n");
    sb.append("    signatureOfPublicKeyEntry: ").append(toIndentedString(signatureOfPublicKeyEntry)).append("\n");
    sb.append("    signatureValidUntil: ").append(toIndentedString(signatureValidUntil)).append("\n");
    sb.append("    signedAt: ").append(toIndentedString(signedAt)).append("\n");
    sb.append("    signedByParty: ").append(toIndentedString(signedByParty)).append("\n");
    sb.append("    signedByPublicKey: ").append(toIndentedString(signedByPublicKey)).append("\n");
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
    // All fields here are Boolean or String, so only a string that contains a newline actually
    // gets the four-space indent.
    return o.toString().replace("\n", "\n    ");
  }

}
