/*
 * Runs a Ktor server with create, list, read, partial-update and delete routes for JSON documents
 * in one MongoDB collection, plus a health check. Each route reads the body as a raw string and
 * passes it to MongoDataService. It then turns the service's reply, either an id or message or a
 * count-and-message pair, into an HTTP status. The service and its client are one private
 * top-level value, so every module instance in the process shares them.
 */
package com.example

import com.example.data.mongo.MongoDataService
import com.fasterxml.jackson.databind.SerializationFeature
import com.mongodb.MongoClient
import com.mongodb.MongoClientOptions
import com.mongodb.MongoCredential
import com.mongodb.ServerAddress
import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.ContentNegotiation
import io.ktor.features.StatusPages
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.resources
import io.ktor.http.content.static
import io.ktor.jackson.jackson
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.routing.delete
import io.ktor.routing.get
import io.ktor.routing.patch
import io.ktor.routing.post
import io.ktor.routing.route
import io.ktor.routing.routing
import io.ktor.server.netty.EngineMain
import org.bson.types.ObjectId

/**
 * EngineMain takes the port and the module to load from Ktor's configuration, not from this code.
 */
fun main(args: Array<String>) {
    EngineMain.main(args)
}

val collectionName = "test"

@JvmOverloads
fun Application.module(testing: Boolean = false) {
    install(ContentNegotiation) {
        jackson {
            // Indented output puts a space on both sides of each colon, and the tests search
            // responses for text like "name" : "a".
            enable(SerializationFeature.INDENT_OUTPUT)
        }
    }

    routing {
        static("/static") {
            resources("static")
        }

        // Both handlers answer with the status alone and no body.
        install(StatusPages){
            exception<AuthenticationException>{
                call.respond(HttpStatusCode.Unauthorized)
            }

            exception<AuthorizationException>{
                call.respond(HttpStatusCode.Forbidden)
            }
        }

        route("/mongo/example"){
            get {
                call.respond(mongoDataService.allFromCollection(collectionName))
            }
            post {
                when(val documentAsString = call.receive<String>()){
                    is String -> {
                        // The reply is either the new hex id or a parse error message, and
                        // ObjectId.isValid tells them apart, so {bad gives 400 with the parser's
                        // text.
                        val oidOrErrorMessage = mongoDataService.saveNewDocument(collectionName, documentAsString)
                        if(ObjectId.isValid(oidOrErrorMessage)){
                            call.response.status(HttpStatusCode.Created)
                            call.respond(oidOrErrorMessage)
                        }else {
                            call.response.status(HttpStatusCode.BadRequest)
                            call.respond(oidOrErrorMessage)
                        }
                    }
                }
            }
            get("/{id}") {
                val id = call.parameters["id"]
                // A null, malformed or unknown id all come back as null, and so as 404.
                val document = mongoDataService.getDocumentById(collectionName, id)
                when{
                    document != null -> {
                        call.respond(document)
                    }
                    else -> {
                        call.respond(HttpStatusCode.NotFound)
                    }
                }
            }
            patch("/{id}") {
                val id = call.parameters["id"]
                when(val documentAsString = call.receive<String>()){
                    is String -> {
                        // The body is parsed before the id is checked, so a malformed body on a
                        // malformed id gives 400, not 404.
                        val (updatedRecords, message) = mongoDataService.updateExistingDocument(collectionName, id, documentAsString)
                        // -1: invalid update, 0: no matching document, 1: updated
                        when(updatedRecords){
                            -1 -> {
                                call.response.status(HttpStatusCode.BadRequest)
                                call.respond(message)
                            }
                            0 -> {
                                call.response.status(HttpStatusCode.NotFound)
                                call.respond(message)
                            }
                            1 -> {
                                // The count is of matched documents, so a patch that sets fields
                                // to their current values still gives 204.
                                call.respond(HttpStatusCode.NoContent)
                            }
                        }
                    }
                }
            }
            delete("/{id}"){
                val id = call.parameters["id"]
                // The reply is only ever 0 or 1, so these branches cover it, and a malformed or
                // already deleted id gives 0.
                val (deletedRecords, message) = mongoDataService.deleteDocument(collectionName, id)
                when(deletedRecords){
                    0 -> {
                        call.response.status(HttpStatusCode.NotFound)
                        call.respond(message)
                    }
                    1 -> {
                        call.respond(HttpStatusCode.NoContent)
                    }
                }
            }
        }
        route("/health"){
            get {
                // Touches the database so a broken connection surfaces as an error
                mongoDataService.allFromCollection(collectionName)
                call.respond(HttpStatusCode.OK)
            }
        }
    }
}

/**
 * These must stay above mongoDataService, because top-level initializers run in source order, and
 * reassigning them later leaves the built client unchanged.
 */
var mongoHost = System.getenv("MONGO_DB") ?: "localhost"
var mongoUser = System.getenv("MONGO_USER") ?: "test"
var mongoPass = System.getenv("MONGO_PASS") ?: "test"

private val mongoDataService = MongoDataService(
        MongoClient(
                ServerAddress(mongoHost, 27017),
                MongoCredential.createCredential(mongoUser, "admin", mongoPass.toCharArray()),
                MongoClientOptions.builder().build()
        ),
        "testgames"
)
