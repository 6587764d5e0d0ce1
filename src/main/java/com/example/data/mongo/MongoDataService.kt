/*
 * Wraps one database and looks up the named collection on each call. Bad JSON and bad ids come
 * back as values rather than exceptions: parse yields a Document or an error string, and a null or
 * malformed id gives no filter, which counts as not found.
 */
package com.example.data.mongo

import com.mongodb.MongoClient
import com.mongodb.client.model.Filters
import org.bson.BsonInvalidOperationException
import org.bson.Document
import org.bson.json.JsonParseException
import org.bson.types.ObjectId

class MongoDataService(mongoClient: MongoClient, databaseName: String) {
    private val database = mongoClient.getDatabase(databaseName)

    fun allFromCollection(collectionName: String): List<Document> =
        collection(collectionName).find().map(::withHexId).toList()

    /**
     * insertOne fills in an ObjectId _id when the body has none, and that id is returned as text,
     * while a parse failure returns its message instead.
     */
    fun saveNewDocument(collectionName: String, json: String): String =
        when (val document = parse(json)) {
            is Document -> document.also { collection(collectionName).insertOne(it) }["_id"].toString()
            else -> document.toString()
        }

    fun getDocumentById(collectionName: String, id: String?): Document? =
        byId(id)?.let { collection(collectionName).find(it).first() }?.let(::withHexId)

    fun updateExistingDocument(collectionName: String, id: String?, json: String): Pair<Int, String> {
        val fields = parse(json)
        if (fields !is Document) return Pair(-1, fields.toString())
        // $set keeps the fields the body leaves out.
        return outcome(byId(id)?.let { collection(collectionName).updateOne(it, Document("\$set", fields)).matchedCount }, id)
    }

    fun deleteDocument(collectionName: String, id: String?): Pair<Int, String> =
        outcome(byId(id)?.let { collection(collectionName).deleteOne(it).deletedCount }, id)

    private fun outcome(count: Long?, id: String?) =
        if ((count ?: 0L) == 0L) Pair(0, "No document with id $id") else Pair(1, "")

    private fun collection(collectionName: String) = database.getCollection(collectionName)

    private fun byId(id: String?) = if (id != null && ObjectId.isValid(id)) Filters.eq("_id", ObjectId(id)) else null

    /**
     * This changes the document in place, so Jackson writes _id as a plain hex string.
     */
    private fun withHexId(document: Document) = document.apply { put("_id", get("_id").toString()) }

    private fun parse(json: String): Any = try {
        Document.parse(json)
    } catch (e: JsonParseException) {
        // A null message becomes "", which is not a valid ObjectId, so a POST still gets 400.
        e.message.orEmpty()
    } catch (e: BsonInvalidOperationException) {
        e.message.orEmpty()
    }
}
