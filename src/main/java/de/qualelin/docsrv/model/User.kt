/*
 * The stored user record, whose passwordHash holds the format made by hashPassword.
 */
package de.qualelin.docsrv.model

data class User(
    var _id: String? = null,
    var username: String = "",
    var passwordHash: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
)
