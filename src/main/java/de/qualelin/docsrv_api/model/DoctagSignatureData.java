/*
 * Holds eleven values, ten strings and one OffsetDateTime, as a mutable bean that Jackson maps to
 * and from JSON and that Swagger annotations describe. Each value has a JSON key constant, a
 * private field, a chaining setter, a getter and a plain setter, and the key constant ties the
 * three accessors to one wire name. Nothing is validated or derived: every field stays null until
 * some setter or Jackson assigns it. Equality, hashing and the multi-line text form all cover the
 * same eleven fields.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.time.OffsetDateTime;
import java.util.Objects;

/**
 * Fixes the order in which Jackson writes the properties, so serialized output always lists the
 * keys in this sequence whatever order the setters were called in.
 */
@JsonPropertyOrder({
  DoctagSignatureData.JSON_PROPERTY_DOCUMENT_HASH,
  DoctagSignatureData.JSON_PROPERTY_DOCUMENT_URL,
  DoctagSignatureData.JSON_PROPERTY_KEY_FINGERPRINT,
  DoctagSignatureData.JSON_PROPERTY_PREVIOUS_SIGNATURES_HASH,
  DoctagSignatureData.JSON_PROPERTY_RANDOM_BUFFER,
  DoctagSignatureData.JSON_PROPERTY_SIGNATURE,
  DoctagSignatureData.JSON_PROPERTY_SIGNING_DOCTAG_INSTANCE,
  DoctagSignatureData.JSON_PROPERTY_SIGNING_USER,
  DoctagSignatureData.JSON_PROPERTY_VALID_FROM,
  DoctagSignatureData.JSON_PROPERTY_VALID_FROM_DATE_TIME,
  DoctagSignatureData.JSON_PROPERTY_WORKFLOW_HASH
})

public class DoctagSignatureData {
  // Each key constant is used both in the order list above and in the getter and setter
  // annotations below, so editing one string renames that JSON key for reading, writing and
  // ordering at once.
  public static final String JSON_PROPERTY_DOCUMENT_HASH = "documentHash";
  // Like every field here it has no initializer, so a fresh instance holds null until a setter
  // runs.
  private String documentHash;

  public static final String JSON_PROPERTY_DOCUMENT_URL = "documentUrl";
  private String documentUrl;

  public static final String JSON_PROPERTY_KEY_FINGERPRINT = "keyFingerprint";
  private String keyFingerprint;

  public static final String JSON_PROPERTY_PREVIOUS_SIGNATURES_HASH = "previousSignaturesHash";
  private String previousSignaturesHash;

  public static final String JSON_PROPERTY_RANDOM_BUFFER = "randomBuffer";
  private String randomBuffer;

  public static final String JSON_PROPERTY_SIGNATURE = "signature";
  private String signature;

  public static final String JSON_PROPERTY_SIGNING_DOCTAG_INSTANCE = "signingDoctagInstance";
  private String signingDoctagInstance;

  public static final String JSON_PROPERTY_SIGNING_USER = "signingUser";
  private String signingUser;

  public static final String JSON_PROPERTY_VALID_FROM = "validFrom";
  private String validFrom;

  public static final String JSON_PROPERTY_VALID_FROM_DATE_TIME = "validFromDateTime";
  private OffsetDateTime validFromDateTime;

  public static final String JSON_PROPERTY_WORKFLOW_HASH = "workflowHash";
  private String workflowHash;

  // Jackson can build the object through this no-argument constructor and then fill it through the
  // annotated setters, which is why no argument-taking constructor is needed.
  public DoctagSignatureData() { 
  }

  // Chaining setter: it makes the same assignment as setDocumentHash but returns this, so calls
  // can be strung together, for example new DoctagSignatureData().documentHash(h).signature(s).
  public DoctagSignatureData documentHash(String documentHash) {
    this.documentHash = documentHash;
    return this;
  }

   /**
   * Get documentHash
   * @return documentHash
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_DOCUMENT_HASH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getDocumentHash() {
    // Returns null if nothing has been set, which the Nullable marker on the getter records.
    return documentHash;
  }


  // Jackson calls this on reading the documentHash key; JsonInclude USE_DEFAULTS leaves the rule
  // on whether null values are written to the mapper's or the class's default settings.
  @JsonProperty(value = JSON_PROPERTY_DOCUMENT_HASH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setDocumentHash(String documentHash) {
    this.documentHash = documentHash;
  }


  public DoctagSignatureData documentUrl(String documentUrl) {
    this.documentUrl = documentUrl;
    return this;
  }

   /**
   * Get documentUrl
   * @return documentUrl
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_DOCUMENT_URL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getDocumentUrl() {
    return documentUrl;
  }


  @JsonProperty(value = JSON_PROPERTY_DOCUMENT_URL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setDocumentUrl(String documentUrl) {
    this.documentUrl = documentUrl;
  }


  public DoctagSignatureData keyFingerprint(String keyFingerprint) {
    this.keyFingerprint = keyFingerprint;
    return this;
  }

   /**
   * Get keyFingerprint
   * @return keyFingerprint
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_KEY_FINGERPRINT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getKeyFingerprint() {
    return keyFingerprint;
  }


  @JsonProperty(value = JSON_PROPERTY_KEY_FINGERPRINT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setKeyFingerprint(String keyFingerprint) {
    this.keyFingerprint = keyFingerprint;
  }


  // Same pattern as the other chaining setters; the value is stored as given, with no check of its
  // format or length.
  public DoctagSignatureData previousSignaturesHash(String previousSignaturesHash) {
    this.previousSignaturesHash = previousSignaturesHash;
    return this;
  }

   /**
   * Get previousSignaturesHash
   * @return previousSignaturesHash
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_PREVIOUS_SIGNATURES_HASH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getPreviousSignaturesHash() {
    return previousSignaturesHash;
  }


  @JsonProperty(value = JSON_PROPERTY_PREVIOUS_SIGNATURES_HASH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setPreviousSignaturesHash(String previousSignaturesHash) {
    this.previousSignaturesHash = previousSignaturesHash;
  }


  // Stores the string as passed; no value is produced or checked inside this class.
  public DoctagSignatureData randomBuffer(String randomBuffer) {
    this.randomBuffer = randomBuffer;
    return this;
  }

   /**
   * Get randomBuffer
   * @return randomBuffer
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_RANDOM_BUFFER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getRandomBuffer() {
    return randomBuffer;
  }


  @JsonProperty(value = JSON_PROPERTY_RANDOM_BUFFER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setRandomBuffer(String randomBuffer) {
    this.randomBuffer = randomBuffer;
  }


  public DoctagSignatureData signature(String signature) {
    this.signature = signature;
    return this;
  }

   /**
   * Get signature
   * @return signature
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_SIGNATURE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getSignature() {
    return signature;
  }


  @JsonProperty(value = JSON_PROPERTY_SIGNATURE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSignature(String signature) {
    this.signature = signature;
  }


  // Same chaining pattern; null is accepted and simply clears the field.
  public DoctagSignatureData signingDoctagInstance(String signingDoctagInstance) {
    this.signingDoctagInstance = signingDoctagInstance;
    return this;
  }

   /**
   * Get signingDoctagInstance
   * @return signingDoctagInstance
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_SIGNING_DOCTAG_INSTANCE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getSigningDoctagInstance() {
    return signingDoctagInstance;
  }


  @JsonProperty(value = JSON_PROPERTY_SIGNING_DOCTAG_INSTANCE)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSigningDoctagInstance(String signingDoctagInstance) {
    this.signingDoctagInstance = signingDoctagInstance;
  }


  public DoctagSignatureData signingUser(String signingUser) {
    this.signingUser = signingUser;
    return this;
  }

   /**
   * Get signingUser
   * @return signingUser
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_SIGNING_USER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getSigningUser() {
    return signingUser;
  }


  @JsonProperty(value = JSON_PROPERTY_SIGNING_USER)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSigningUser(String signingUser) {
    this.signingUser = signingUser;
  }


  // validFrom is a plain string and sits beside validFromDateTime; no code in this class derives
  // one from the other, so setting one leaves the other as it was.
  public DoctagSignatureData validFrom(String validFrom) {
    this.validFrom = validFrom;
    return this;
  }

   /**
   * Get validFrom
   * @return validFrom
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_VALID_FROM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getValidFrom() {
    return validFrom;
  }


  @JsonProperty(value = JSON_PROPERTY_VALID_FROM)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setValidFrom(String validFrom) {
    this.validFrom = validFrom;
  }


  // Sets the typed timestamp only; the string validFrom is not touched, and both fields take part
  // in equals and hashCode separately.
  public DoctagSignatureData validFromDateTime(OffsetDateTime validFromDateTime) {
    this.validFromDateTime = validFromDateTime;
    return this;
  }

   /**
   * Get validFromDateTime
   * @return validFromDateTime
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_VALID_FROM_DATE_TIME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public OffsetDateTime getValidFromDateTime() {
    return validFromDateTime;
  }


  @JsonProperty(value = JSON_PROPERTY_VALID_FROM_DATE_TIME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setValidFromDateTime(OffsetDateTime validFromDateTime) {
    this.validFromDateTime = validFromDateTime;
  }


  public DoctagSignatureData workflowHash(String workflowHash) {
    this.workflowHash = workflowHash;
    return this;
  }

   /**
   * Get workflowHash
   * @return workflowHash
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_WORKFLOW_HASH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getWorkflowHash() {
    return workflowHash;
  }


  @JsonProperty(value = JSON_PROPERTY_WORKFLOW_HASH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setWorkflowHash(String workflowHash) {
    this.workflowHash = workflowHash;
  }


  // Two instances are equal when all eleven fields match, so objects that agree on everything
  // except, say, validFromDateTime are unequal.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of any subclass never
    // equals an instance of this class, even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DoctagSignatureData doctagSignatureData = (DoctagSignatureData) o;
    // Objects.equals treats two nulls as equal and a null against a value as unequal, so an unset
    // documentHash on both sides still matches.
    return Objects.equals(this.documentHash, doctagSignatureData.documentHash) &&
        Objects.equals(this.documentUrl, doctagSignatureData.documentUrl) &&
        Objects.equals(this.keyFingerprint, doctagSignatureData.keyFingerprint) &&
        Objects.equals(this.previousSignaturesHash, doctagSignatureData.previousSignaturesHash) &&
        Objects.equals(this.randomBuffer, doctagSignatureData.randomBuffer) &&
        Objects.equals(this.signature, doctagSignatureData.signature) &&
        Objects.equals(this.signingDoctagInstance, doctagSignatureData.signingDoctagInstance) &&
        Objects.equals(this.signingUser, doctagSignatureData.signingUser) &&
        Objects.equals(this.validFrom, doctagSignatureData.validFrom) &&
        Objects.equals(this.validFromDateTime, doctagSignatureData.validFromDateTime) &&
        Objects.equals(this.workflowHash, doctagSignatureData.workflowHash);
  }

  // Hashes exactly the fields that equals compares, keeping equal objects on equal hash codes;
  // changing any field after the object has gone into a hash-based set or map changes its hash.
  @Override
  public int hashCode() {
    return Objects.hash(documentHash, documentUrl, keyFingerprint, previousSignaturesHash, randomBuffer, signature, signingDoctagInstance, signingUser, validFrom, validFromDateTime, workflowHash);
  }

  // Builds one line per field inside a "class DoctagSignatureData {" block, each indented four
  // spaces, with unset fields shown as null.
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class DoctagSignatureData {\n");
    sb.append("    documentHash: ").append(toIndentedString(documentHash)).append("\n");
    sb.append("    documentUrl: ").append(toIndentedString(documentUrl)).append("\n");
    sb.append("    keyFingerprint: ").append(toIndentedString(keyFingerprint)).append("\n");
    sb.append("    previousSignaturesHash: ").append(toIndentedString(previousSignaturesHash)).append("\n");
    sb.append("    randomBuffer: ").append(toIndentedString(randomBuffer)).append("\n");
    sb.append("    signature: ").append(toIndentedString(signature)).append("\n");
    sb.append("    signingDoctagInstance: ").append(toIndentedString(signingDoctagInstance)).append("\n");
    sb.append("    signingUser: ").append(toIndentedString(signingUser)).append("\n");
    sb.append("    validFrom: ").append(toIndentedString(validFrom)).append("\n");
    sb.append("    validFromDateTime: ").append(toIndentedString(validFromDateTime)).append("\n");
    sb.append("    workflowHash: ").append(toIndentedString(workflowHash)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the four letters null instead of throwing on toString.
    if (o == null) {
      return "null";
    }
    // Adds four spaces after every newline so nested multi-line text stays under its label; "a\nb"
    // becomes "a\n    b", while the first line gets its indent from the caller.
    return o.toString().replace("\n", "\n    ");
  }

}
