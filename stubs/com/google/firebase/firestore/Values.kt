// Part of the Cloud Firestore stand-in (Firebase's Android SDK is not served by the package
// registries reachable from this build): how values are stored, ordered and mapped.
// - Stored values: null, Boolean, Long (from Int/Short/Byte), Double (from Float), Timestamp (also
//   from Date), String, DocumentReference, List, Map<String, *>; enums as their name; other objects
//   as the map of their fields.
// - Order (queries): null < booleans < numbers (Long and Double compared by value) < Timestamps <
//   strings (by code point, so "\uf8ff" sorts after ordinary text) < references < lists < maps.
// - Objects <-> maps: a property is named by @PropertyName on its field, getter or setter, else by
//   its field name. toObject builds the class with its no-argument constructor (its defaults) and
//   sets the fields the document has, converting numbers, nested maps/lists into their declared
//   types; unknown fields are ignored.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

internal object Values {

    /** What valueAt answers for a field the document does not have. */
    val MISSING = Any()

    fun valueAt(data: Map<String, Any?>?, segments: List<String>): Any? {
        var current: Any? = data ?: return MISSING
        for (segment in segments) {
            val map = current as? Map<*, *> ?: return MISSING
            if (!map.containsKey(segment)) return MISSING
            current = map[segment]
        }
        return current
    }

    fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<Any?, Any?>()) { (k, v) -> k to copy(v) }
        is List<*> -> value.map { copy(it) }
        else -> value
    }

    // --- writing ---

    fun encode(value: Any?): Any? = when (value) {
        // Short and Byte are widened to Long, and FieldValue sentinels are kept inside lists at
        // any depth. Real Firestore throws IllegalArgumentException for Short and Byte values and
        // for FieldValue sentinels inside arrays.
        null, is String, is Boolean, is Long, is Double, is Timestamp, is FieldValue, is DocumentReference -> value
        is Int, is Short, is Byte -> value.toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) ->
            (k as? String ?: throw IllegalArgumentException("Map keys must be strings, found $k")) to encode(v)
        }
        is Collection<*> -> value.map { encode(it) }
        is Array<*> -> value.map { encode(it) }
        else -> properties(value.javaClass).also {
            require(it.isNotEmpty()) { "No properties to serialize found on class ${value.javaClass.name}" }
        }.associateTo(LinkedHashMap<String, Any?>()) { (name, field) -> name to encode(field.get(value)) }
    }

    @Suppress("UNCHECKED_CAST")
    fun encodeDocument(data: Any): Map<String, Any?> =
        encode(data) as? Map<String, Any?> ?: throw IllegalArgumentException("Invalid data. Data must be a Map or a custom object, but it was ${data.javaClass.name}")

    /** The new value, its FieldValues resolved against the old value at the same place. */
    fun resolve(value: Any?, old: Any?, now: Timestamp): Any? = when (value) {
        is FieldValue -> value.resolve(old, now)
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) ->
            k as String to resolve(v, (old as? Map<*, *>)?.get(k), now)
        }
        is List<*> -> value.map { resolve(it, null, now) }
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    fun resolveMap(data: Map<String, Any?>, old: Map<String, Any?>?, now: Timestamp) = resolve(data, old, now) as Map<String, Any?>

    /** set(..., merge()): nested maps merge field by field, other values replace. */
    @Suppress("UNCHECKED_CAST")
    fun merge(old: Map<String, Any?>, data: Map<String, Any?>, now: Timestamp): Map<String, Any?> {
        val result = LinkedHashMap(old)
        for ((key, value) in data) {
            val previous = old[key]
            result[key] = if (value is Map<*, *> && previous is Map<*, *>) {
                merge(previous as Map<String, Any?>, value as Map<String, Any?>, now)
            } else {
                resolve(value, previous, now)
            }
        }
        return result
    }

    /** update(): each field path (["a", "b"] for "a.b") gets its value; missing parents become maps. */
    @Suppress("UNCHECKED_CAST")
    fun update(old: Map<String, Any?>, fields: List<Pair<List<String>, Any?>>, now: Timestamp): Map<String, Any?> {
        val result = copy(old) as MutableMap<String, Any?>
        for ((path, value) in fields) {
            var map = result
            for (segment in path.dropLast(1)) {
                map = map[segment] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { map[segment] = it }
            }
            map[path.last()] = resolve(value, map[path.last()], now)
        }
        return result
    }

    // --- ordering ---

    fun typeOrder(value: Any?): Int = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is DocumentReference -> 5
        is List<*> -> 6
        is Map<*, *> -> 7
        else -> 8
    }

    fun compare(a: Any?, b: Any?): Int {
        val byType = typeOrder(a).compareTo(typeOrder(b))
        if (byType != 0) return byType
        // References compare as whole path strings, so a '-' or '.' right after a shared prefix
        // sorts before the '/': "a-b/c" comes before "a/c". Real Firestore compares paths segment
        // by segment, which puts "a/c" first.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> compareNumbers(a, b as Number)
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> compareStrings(a, b as String)
            is DocumentReference -> compareStrings(a.path, (b as DocumentReference).path)
            is List<*> -> {
                val other = b as List<*>
                a.zip(other).map { (x, y) -> compare(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(other.size)
            }
            is Map<*, *> -> {
                val x = a.entries.sortedWith { e, f -> compareStrings(e.key as String, f.key as String) }
                val y = (b as Map<*, *>).entries.sortedWith { e, f -> compareStrings(e.key as String, f.key as String) }
                x.zip(y).map { (e, f) ->
                    compareStrings(e.key as String, f.key as String).takeIf { it != 0 } ?: compare(e.value, f.value)
                }.firstOrNull { it != 0 } ?: x.size.compareTo(y.size)
            }
            else -> 0
        }
    }

    /** Long with Long exactly; otherwise by value, NaN first. */
    private fun compareNumbers(a: Number, b: Number): Int {
        if (a is Long && b is Long) return a.compareTo(b)
        // Mixed Long and Double values compare after the Long is converted to Double. Above 2^53 a
        // Long can therefore equal a Double it differs from: 9007199254740993 and
        // 9007199254740992.0 give 0. Real Firestore compares such pairs exactly.
        val x = a.toDouble()
        val y = b.toDouble()
        return when {
            x.isNaN() || y.isNaN() -> (!x.isNaN()).compareTo(!y.isNaN())
            x < y -> -1
            x > y -> 1
            else -> 0
        }
    }

    /** By Unicode code point (the order of UTF-8 bytes), not by UTF-16 unit. */
    private fun compareStrings(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val x = a.codePointAt(i)
            val y = b.codePointAt(j)
            if (x != y) return x.compareTo(y)
            i += Character.charCount(x)
            j += Character.charCount(y)
        }
        return (a.length - i).compareTo(b.length - j)
    }

    // --- objects <-> maps ---

    private val propertyCache = ConcurrentHashMap<Class<*>, List<Pair<String, Field>>>()

    /** The class's instance fields (its own and inherited), each with its property name. */
    fun properties(clazz: Class<*>): List<Pair<String, Field>> = propertyCache.getOrPut(clazz) {
        // Reads private fields directly and skips only static, transient and synthetic ones. A
        // private field without a public getter is still written, and @Exclude is not honoured.
        // Real Firestore maps only public fields and public getters and setters, and it drops
        // @Exclude members.
        generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { c ->
                c.declaredFields.asSequence()
                    .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic && '$' !in it.name }
                    .map { field -> field.isAccessible = true; propertyName(c, field) to field }
            }
            .toList()
    }

    private fun propertyName(owner: Class<*>, field: Field): String {
        field.getAnnotation(PropertyName::class.java)?.let { return it.value }
        val name = field.name
        val capitalized = name.replaceFirstChar { it.uppercaseChar() }
        val accessors = setOf("get$capitalized", "set$capitalized", name, "set" + name.removePrefix("is").replaceFirstChar { it.uppercaseChar() })
        return owner.declaredMethods.firstNotNullOfOrNull { method ->
            method.getAnnotation(PropertyName::class.java)?.takeIf { method.name in accessors }?.value
        } ?: name
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> toObject(data: Map<String, Any?>, clazz: Class<T>): T = decode(data, clazz) as T

    private fun decode(value: Any?, type: Type): Any? {
        if (value == null) return null
        return when (type) {
            is ParameterizedType -> {
                val raw = type.rawType as Class<*>
                val args = type.actualTypeArguments
                when {
                    Collection::class.java.isAssignableFrom(raw) ->
                        (value as? List<*> ?: fail(value, raw)).map { decode(it, args[0]) }
                    Map::class.java.isAssignableFrom(raw) ->
                        (value as? Map<*, *> ?: fail(value, raw)).entries.associateTo(LinkedHashMap<Any?, Any?>()) { (k, v) -> k to decode(v, args[1]) }
                    else -> decode(value, raw)
                }
            }
            is WildcardType -> decode(value, type.upperBounds[0])
            is Class<*> -> decodeClass(value, type)
            else -> copy(value)
        }
    }

    private fun decodeClass(value: Any, c: Class<*>): Any? = when {
        c == Any::class.java || c == Map::class.java || c == List::class.java -> copy(value)
        c == String::class.java -> value as? String ?: fail(value, c)
        c.isOf(Boolean::class) -> value as? Boolean ?: fail(value, c)
        // Narrows with toInt(), so a stored Long outside the Int range wraps silently: 4294967297
        // becomes 1. Real Firestore throws a RuntimeException for numbers outside the 32-bit
        // range.
        c.isOf(Int::class) -> (value as? Number ?: fail(value, c)).toInt()
        c.isOf(Long::class) -> (value as? Number ?: fail(value, c)).toLong()
        c.isOf(Double::class) -> (value as? Number ?: fail(value, c)).toDouble()
        c.isOf(Float::class) -> (value as? Number ?: fail(value, c)).toFloat()
        c.isOf(Short::class) -> (value as? Number ?: fail(value, c)).toShort()
        c == Timestamp::class.java -> value as? Timestamp ?: fail(value, c)
        c == Date::class.java -> (value as? Timestamp ?: fail(value, c)).toDate()
        c.isEnum -> c.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail(value, c)
        c == DocumentReference::class.java -> value as? DocumentReference ?: fail(value, c)
        else -> toBean(value as? Map<*, *> ?: fail(value, c), c)
    }

    private fun toBean(data: Map<*, *>, clazz: Class<*>): Any {
        val constructor = try {
            clazz.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${clazz.name} does not define a no-argument constructor.")
        }
        constructor.isAccessible = true
        val bean = constructor.newInstance()
        for ((name, field) in properties(clazz)) {
            if (!data.containsKey(name)) continue
            val value = data[name]
            if (value == null && field.type.isPrimitive) continue
            field.set(bean, decode(value, field.genericType))
        }
        return bean
    }

    private fun Class<*>.isOf(k: KClass<*>) = this == k.javaObjectType || this == k.javaPrimitiveType

    private fun fail(value: Any, c: Class<*>): Nothing =
        throw RuntimeException("Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${c.simpleName}")
}
