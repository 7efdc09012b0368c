/*
 * Maps eleven values to and from JSON as a mutable bean: identifiers, hashes, a creation
 * timestamp, text, a tri-state flag, and two lists, one of strings and one of Signature objects,
 * plus one Workflow object. The two lists start null and are created lazily by their add methods,
 * while the list setters store whatever list they are given. Every field has a key constant, a
 * chaining setter, a getter and a Jackson setter sharing that key. equals, hashCode and toString
 * all walk the same eleven fields, passing nested Signature and Workflow values to those types'
 * own methods.
 */
package de.qualelin.docsrv_api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the serialized key order fixed, with the _id key written first.
 */
@JsonPropertyOrder({
  Document.JSON_PROPERTY_ID,
  Document.JSON_PROPERTY_ATTACHMENT_HASH,
  Document.JSON_PROPERTY_ATTACHMENT_ID,
  Document.JSON_PROPERTY_CREATED,
  Document.JSON_PROPERTY_FULL_TEXT,
  Document.JSON_PROPERTY_IS_MIRRORED,
  Document.JSON_PROPERTY_MIRRORS,
  Document.JSON_PROPERTY_ORIGINAL_FILE_NAME,
  Document.JSON_PROPERTY_SIGNATURES,
  Document.JSON_PROPERTY_URL,
  Document.JSON_PROPERTY_WORKFLOW
})

public class Document {
  // The Java field is id but the JSON key is _id; renaming the field leaves the wire name alone,
  // since only this constant decides it.
  public static final String JSON_PROPERTY_ID = "_id";
  private String id;

  public static final String JSON_PROPERTY_ATTACHMENT_HASH = "attachmentHash";
  private String attachmentHash;

  public static final String JSON_PROPERTY_ATTACHMENT_ID = "attachmentId";
  private String attachmentId;

  public static final String JSON_PROPERTY_CREATED = "created";
  private OffsetDateTime created;

  public static final String JSON_PROPERTY_FULL_TEXT = "fullText";
  private String fullText;

  public static final String JSON_PROPERTY_IS_MIRRORED = "isMirrored";
  // A boxed Boolean, so it can be true, false or null when never set, and a null compares unequal
  // to false in equals.
  private Boolean isMirrored;

  public static final String JSON_PROPERTY_MIRRORS = "mirrors";
  // Starts null rather than empty, so a document with no mirrors set serializes and compares
  // differently from one holding an empty list.
  private List<String> mirrors = null;

  public static final String JSON_PROPERTY_ORIGINAL_FILE_NAME = "originalFileName";
  private String originalFileName;

  public static final String JSON_PROPERTY_SIGNATURES = "signatures";
  private List<Signature> signatures = null;

  public static final String JSON_PROPERTY_URL = "url";
  private String url;

  public static final String JSON_PROPERTY_WORKFLOW = "workflow";
  private Workflow workflow;

  // Jackson can create the instance through this constructor and then fill it through the
  // annotated setters.
  public Document() { 
  }

  public Document id(String id) {
    this.id = id;
    return this;
  }

   /**
   * Get id
   * @return id
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getId() {
    return id;
  }


  @JsonProperty(value = JSON_PROPERTY_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setId(String id) {
    this.id = id;
  }


  public Document attachmentHash(String attachmentHash) {
    this.attachmentHash = attachmentHash;
    return this;
  }

   /**
   * Get attachmentHash
   * @return attachmentHash
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_ATTACHMENT_HASH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getAttachmentHash() {
    return attachmentHash;
  }


  @JsonProperty(value = JSON_PROPERTY_ATTACHMENT_HASH)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAttachmentHash(String attachmentHash) {
    this.attachmentHash = attachmentHash;
  }


  public Document attachmentId(String attachmentId) {
    this.attachmentId = attachmentId;
    return this;
  }

   /**
   * Get attachmentId
   * @return attachmentId
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_ATTACHMENT_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getAttachmentId() {
    return attachmentId;
  }


  @JsonProperty(value = JSON_PROPERTY_ATTACHMENT_ID)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setAttachmentId(String attachmentId) {
    this.attachmentId = attachmentId;
  }


  public Document created(OffsetDateTime created) {
    this.created = created;
    return this;
  }

   /**
   * Get created
   * @return created
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_CREATED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public OffsetDateTime getCreated() {
    return created;
  }


  @JsonProperty(value = JSON_PROPERTY_CREATED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setCreated(OffsetDateTime created) {
    this.created = created;
  }


  // Stores the text as given, with no size limit; toString prints it in full and indents any line
  // breaks it contains.
  public Document fullText(String fullText) {
    this.fullText = fullText;
    return this;
  }

   /**
   * Get fullText
   * @return fullText
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_FULL_TEXT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getFullText() {
    return fullText;
  }


  @JsonProperty(value = JSON_PROPERTY_FULL_TEXT)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setFullText(String fullText) {
    this.fullText = fullText;
  }


  public Document isMirrored(Boolean isMirrored) {
    this.isMirrored = isMirrored;
    return this;
  }

   /**
   * Get isMirrored
   * @return isMirrored
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_IS_MIRRORED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public Boolean getIsMirrored() {
    return isMirrored;
  }


  @JsonProperty(value = JSON_PROPERTY_IS_MIRRORED)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setIsMirrored(Boolean isMirrored) {
    this.isMirrored = isMirrored;
  }


  // Stores the caller's list itself, not a copy, so later addMirrorsItem calls change that same
  // list, and if the list is unmodifiable those adds throw UnsupportedOperationException.
  public Document mirrors(List<String> mirrors) {
    this.mirrors = mirrors;
    return this;
  }

  // Creates an ArrayList on first use, so items can be added to a fresh instance without setting a
  // list first; returns this for chaining.
  public Document addMirrorsItem(String mirrorsItem) {
    if (this.mirrors == null) {
      this.mirrors = new ArrayList<>();
    }
    // ArrayList keeps duplicates and nulls, so adding the same string twice gives a list of two,
    // e.g. ["a","a"].
    this.mirrors.add(mirrorsItem);
    return this;
  }

   /**
   * Get mirrors
   * @return mirrors
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_MIRRORS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public List<String> getMirrors() {
    // Hands back the stored list itself, so changes the caller makes to it show up in this
    // document.
    return mirrors;
  }


  @JsonProperty(value = JSON_PROPERTY_MIRRORS)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setMirrors(List<String> mirrors) {
    this.mirrors = mirrors;
  }


  public Document originalFileName(String originalFileName) {
    this.originalFileName = originalFileName;
    return this;
  }

   /**
   * Get originalFileName
   * @return originalFileName
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_ORIGINAL_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getOriginalFileName() {
    return originalFileName;
  }


  @JsonProperty(value = JSON_PROPERTY_ORIGINAL_FILE_NAME)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setOriginalFileName(String originalFileName) {
    this.originalFileName = originalFileName;
  }


  // Same reference semantics as mirrors(...): the given list is stored as is and shared with the
  // caller.
  public Document signatures(List<Signature> signatures) {
    this.signatures = signatures;
    return this;
  }

  // Lazily creates the list on the first added signature; with no adds and no setter call
  // getSignatures returns null.
  public Document addSignaturesItem(Signature signaturesItem) {
    if (this.signatures == null) {
      this.signatures = new ArrayList<>();
    }
    this.signatures.add(signaturesItem);
    return this;
  }

   /**
   * Get signatures
   * @return signatures
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_SIGNATURES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public List<Signature> getSignatures() {
    return signatures;
  }


  @JsonProperty(value = JSON_PROPERTY_SIGNATURES)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setSignatures(List<Signature> signatures) {
    this.signatures = signatures;
  }


  public Document url(String url) {
    this.url = url;
    return this;
  }

   /**
   * Get url
   * @return url
  **/
  @ApiModelProperty(value = "")
  @JsonProperty(value = JSON_PROPERTY_URL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  @javax.annotation.Nullable

  public String getUrl() {
    return url;
  }


  @JsonProperty(value = JSON_PROPERTY_URL)
  @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
  public void setUrl(String url) {
    this.url = url;
  }


  // Stores the Workflow as given; its contents are compared and printed through that type's own
  // equals and toString.
  public Document workflow(Workflow workflow) {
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


  // Equal only when all eleven fields match, with nested lists and the Workflow compared through
  // their own equals.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass equality keeps subclass instances from ever equalling a plain Document.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Document document = (Document) o;
    // List equality is element by element and in order, so mirrors ["a","b"] and ["b","a"] make
    // two documents unequal.
    return Objects.equals(this.id, document.id) &&
        Objects.equals(this.attachmentHash, document.attachmentHash) &&
        Objects.equals(this.attachmentId, document.attachmentId) &&
        Objects.equals(this.created, document.created) &&
        Objects.equals(this.fullText, document.fullText) &&
        Objects.equals(this.isMirrored, document.isMirrored) &&
        Objects.equals(this.mirrors, document.mirrors) &&
        Objects.equals(this.originalFileName, document.originalFileName) &&
        Objects.equals(this.signatures, document.signatures) &&
        Objects.equals(this.url, document.url) &&
        Objects.equals(this.workflow, document.workflow);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals; because the lists are shared and mutable, adding to one
    // after the document enters a HashSet changes its hash.
    return Objects.hash(id, attachmentHash, attachmentId, created, fullText, isMirrored, mirrors, originalFileName, signatures, url, workflow);
  }

  // Prints one labelled line per field; nested values print through their own toString with line
  // breaks re-indented.
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class Document {\n");
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    attachmentHash: ").append(toIndentedString(attachmentHash)).append("\n");
    sb.append("    attachmentId: ").append(toIndentedString(attachmentId)).append("\n");
    sb.append("    created: ").append(toIndentedString(created)).append("\n");
    sb.append("    fullText: ").append(toIndentedString(fullText)).append("\n");
    sb.append("    isMirrored: ").append(toIndentedString(isMirrored)).append("\n");
    // A list prints through List.toString, for example [m1, m2], on one line unless an element's
    // text contains a newline.
    sb.append("    mirrors: ").append(toIndentedString(mirrors)).append("\n");
    sb.append("    originalFileName: ").append(toIndentedString(originalFileName)).append("\n");
    sb.append("    signatures: ").append(toIndentedString(signatures)).append("\n");
    sb.append("    url: ").append(toIndentedString(url)).append("\n");
    sb.append("    workflow: ").append(toIndentedString(workflow)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the word null, so an unset list and an empty list show as null and []
    // respectively.
    if (o == null) {
      return "null";
    }
    // Replaces each newline with a newline plus four spaces, so a nested block "x {\n  y\n}"
    // prints as "x {\n      y\n    }" under its label.
    return o.toString().replace("\n", "\n    ");
  }

}
