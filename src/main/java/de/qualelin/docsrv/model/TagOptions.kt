/*
 * Wraps optional, mutable tag append rules, which default to null.
 */
package de.qualelin.docsrv.model

data class TagOptions(
    var appendRules: TagAppendRules? = null,
)
