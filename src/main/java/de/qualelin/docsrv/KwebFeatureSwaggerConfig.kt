/*
 * Fills in a Swagger UI configuration by turning off root forwarding and attaching an OpenAPI
 * document whose info block holds the server's description, version, title and contact.
 */
package de.qualelin.docsrv

import ktor.swagger.SwaggerUiConfiguration
import ktor.swagger.version.shared.Contact
import ktor.swagger.version.shared.Information
import ktor.swagger.version.v3.OpenApi

/**
 * As a (SwaggerUiConfiguration) -> Unit, this object can be passed wherever a configuration lambda
 * is expected.
 */
object KwebFeatureSwaggerConfig : (SwaggerUiConfiguration) -> Unit {
    override fun invoke(config: SwaggerUiConfiguration) {
        config.apply {
            forwardRoot = false
            openApi = OpenApi().apply {
                // The arguments are positional: description, version, title, then the contact's
                // name and URL.
                info = Information(
                    "More Info available on https://www.acme-docs.example",
                    "0.1",
                    "DocServer",
                    Contact(
                        "Jane Doe",
                        "https://www.acme-docs.example"
                    )
                )
            }
        }

    }
}
