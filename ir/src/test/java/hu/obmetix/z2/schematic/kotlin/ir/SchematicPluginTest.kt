/*
 * Runs the compiled output of the plugin against four classes. Book has a SchematicCompanion
 * companion, Plain has no companion, Tagged has a plain companion object, and Manual writes its
 * schema by hand. The tests cover stored values, the generated companion members and schema,
 * newInstance defaults, protobuf round trips and filling of the context argument.
 */
package hu.obmetix.z2.schematic.kotlin.ir

import hu.obmetix.z2.schematic.Schematic
import hu.obmetix.z2.schematic.SchematicAccessContext
import hu.obmetix.z2.schematic.SchematicAccessFunction
import hu.obmetix.z2.schematic.SchematicCompanion
import hu.obmetix.z2.schematic.schema.Schema
import hu.obmetix.z2.schematic.schema.string
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertSame

class Book : Schematic<Book>() {
    var title by string("untitled")
    var note: String? by string()
    companion object : SchematicCompanion<Book>
}

class Plain : Schematic<Plain>() {
    var name by string("plain")
}

class Tagged : Schematic<Tagged>() {
    var tag by string("tag")
    companion object
}

class Manual : Schematic<Manual>() {
    var label by string("label")
    companion object : SchematicCompanion<Manual> {
        override val schematicSchema = Schema(this)
    }
}

@SchematicAccessFunction
fun <T> access(accessor: () -> T, context: SchematicAccessContext? = null) = context

fun <T> notAccess(accessor: () -> T, context: SchematicAccessContext? = null) = context

@Suppress("UNCHECKED_CAST")
class SchematicPluginTest {

    @Test
    fun fields() {
        val book = Book()
        // Book() bypasses newInstance, so no values are set yet and reading the non-null title is
        // expected to throw.
        assertFailsWith<NullPointerException> { book.title }
        assertNull(book.note)
        book.title = "Dune"
        book.note = "read"
        assertEquals(mapOf<String, Any?>("title" to "Dune", "note" to "read"), book.schematicValues)
        assertEquals("Dune", book.title)
        book.note = null
        assertNull(book.note)
    }

    @Test
    fun companionAndSchema() {
        assertSame(Book, Book.schematicSchema.companion)
        assertEquals(listOf("title", "note"), Book.schematicSchema.fields.map { it.name })
        assertEquals(listOf(false, true), Book.schematicSchema.fields.map { it.nullable })

        // Plain declares no companion in its source, so the one the plugin adds is reached by
        // reflection.
        val plain = Plain::class.java.getField("Companion").get(null) as SchematicCompanion<Plain>
        assertEquals("plain", plain.newInstance().name)

        // Tagged's companion does not implement SchematicCompanion in the source, so this cast
        // relies on the plugin having made it one.
        val tagged = (Tagged as Any) as SchematicCompanion<Tagged>
        assertEquals(listOf("tag"), tagged.schematicSchema.fields.map { it.name })

        // Manual's hand-written schema has no fields, and its delegated label adds none.
        assertEquals(0, Manual.schematicSchema.fields.size)
    }

    @Test
    fun newInstance() {
        val book = Book.newInstance()
        assertEquals("untitled", book.title)
        assertNull(book.note)
    }

    @Test
    fun protoRoundTrip() {
        val book = Book.newInstance()
        book.note = "read"
        assertEquals(book.schematicValues, Book.protoDecode(Book.protoEncode(book)).schematicValues)

        book.note = null
        // With note null only title is written: one tag byte, one length byte and the 8 bytes of
        // "untitled" make 10.
        assertEquals(10, Book.protoEncode(book).size)
        assertEquals(book.schematicValues, Book.protoDecode(Book.protoEncode(book)).schematicValues)
    }

    @Test
    fun schematicAccess() {
        val book = Book.newInstance()
        val context = access({ book.title })!!
        assertSame(book, context.schematic)
        assertEquals("title", context.field)

        // notAccess lacks the annotation, so its context keeps the default null.
        assertNull(notAccess({ book.title }))
    }

}
