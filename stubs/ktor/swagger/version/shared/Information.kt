// STAND-IN for ktor.swagger (not served by any registry): the API's descriptive metadata.
package ktor.swagger.version.shared

data class Information(
    val description: String? = null,
    val version: String? = null,
    val title: String? = null,
    val contact: Contact? = null,
)

data class Contact(
    val name: String? = null,
    val url: String? = null,
)
