/*
 * Holds the collections of one MongoDB database and the single stored Config, with a process-wide
 * instance in the companion that UI code reaches through db().
 */
package de.qualelin.docsrv.model

import com.mongodb.client.MongoDatabase
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.ElementCreator
import org.litote.kmongo.findOne
import org.litote.kmongo.getCollection
import org.litote.kmongo.save

/** The program's collections in one MongoDB database. */
class DbContext(database: MongoDatabase) {
    val users = database.getCollection<User>("users")
    val documents = database.getCollection<Document>("documents")
    val files = database.getCollection<FileData>("files")
    val keys = database.getCollection<PrivatePublicKeyPair>("keys")
    private val configs = database.getCollection<Config>("config")

    /**
     * The config is read on every access, and until one is saved a fresh default Config is
     * returned.
     */
    val currentConfig: Config get() = configs.findOne() ?: Config()

    fun saveConfig(config: Config) = configs.save(config)

    companion object {
        /** Set by the start (and by tests) once the database is connected. */
        lateinit var current: DbContext
    }
}

/**
 * Calling this before main sets current throws UninitializedPropertyAccessException.
 */
fun ElementCreator<*>.db(): DbContext = DbContext.current
