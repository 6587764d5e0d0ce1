/*
 * Each request runs in a fresh in-process test application of module(). The MongoDB server started
 * once in the companion object answers them, and because the client is shared, documents persist
 * from call to call.
 */
package com.example

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.setBody
import io.ktor.server.testing.withTestApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ApplicationTest {
    companion object {
        /**
         * This binds the server before any test sends a request.
         */
        init { stubs.main() }
    }

    /**
     * The default body "{}" lets PATCH get past the body check, so an invalid id then gives 404
     * rather than 400.
     */
    private fun call(method: HttpMethod, path: String, body: String = "{}") = withTestApplication({ module() }) {
        handleRequest(method, "/mongo/example$path") { setBody(body) }.response
    }

    /**
     * The POST response body is the new id, so the result is "/<id>", ready to append to the
     * route.
     */
    private fun create(json: String) = "/" + call(HttpMethod.Post, "", json).also {
        assertEquals(HttpStatusCode.Created, it.status())
    }.content

    @Test
    fun createdDocumentIsListedAndReadWithHexId() {
        val path = create("""{"name":"a"}""")
        // The id appears quoted in the list, which shows it was sent as a string.
        assertTrue("\"${path.drop(1)}\"" in call(HttpMethod.Get, "").content!!)
        assertTrue("\"name\" : \"a\"" in call(HttpMethod.Get, path).content!!)
    }

    @Test
    fun updateSetsFieldsAndKeepsTheOthers() {
        val path = create("""{"name":"b"}""")
        assertEquals(HttpStatusCode.NoContent, call(HttpMethod.Patch, path, """{"extra":2}""").status())
        // The old value "b" must still be followed by the new field, which shows that $set kept
        // the others.
        assertTrue(Regex("\"b\",\\s+\"extra\" : 2") in call(HttpMethod.Get, path).content!!)
    }

    @Test
    fun deletedOrInvalidIdsGive404() {
        val deleted = create("{}")
        assertEquals(HttpStatusCode.NoContent, call(HttpMethod.Delete, deleted).status())
        for (path in listOf(deleted, "/nonsense")) {
            for (method in listOf(HttpMethod.Get, HttpMethod.Patch, HttpMethod.Delete)) {
                assertEquals(HttpStatusCode.NotFound, call(method, path).status())
            }
        }
    }

    @Test
    fun bodiesThatAreNoJsonObjectGive400() {
        for (body in listOf("{bad", "[1]")) {
            assertEquals(HttpStatusCode.BadRequest, call(HttpMethod.Post, "", body).status())
            // create("{}") makes a real document, so the 400 comes from the body and not from the
            // id.
            assertEquals(HttpStatusCode.BadRequest, call(HttpMethod.Patch, create("{}"), body).status())
        }
    }

    @Test
    fun healthAnswersOk() = withTestApplication({ module() }) {
        assertEquals(HttpStatusCode.OK, handleRequest(HttpMethod.Get, "/health").response.status())
    }
}
