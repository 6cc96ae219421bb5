/*
 * Stand-in for the Firebase Realtime Database client (no registry serves it): one process-wide
 * JSON-like tree held in memory, with the members the app calls. The tree starts empty, or from the
 * JSON file named by the system property "tarixtest.database" (stubs/sample-data.json is a sample),
 * read with org.json; values are mapped onto the app's models by their bean properties.
 * Callbacks run on the main looper, as with the real client.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.reflect.Modifier

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Exclude

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

/** The tree: maps of String keys whose leaves are String, Long, Double or Boolean. */
private object Tree {
    var root: Any? = System.getProperty("tarixtest.database")?.let { fromJson(JSONObject(File(it).readText())) }
    val listeners = mutableListOf<Pair<Query, ValueEventListener>>()
    private var lastPushTime = 0L
    private var pushCount = 0

    fun get(path: List<String>): Any? =
        path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    fun set(path: List<String>, value: Any?) {
        root = replace(root, path, value)
        for ((query, listener) in listeners.toList()) {
            val a = query.path
            if (a.take(path.size) == path || path.take(a.size) == a) query.deliver(listener)
        }
    }

    private fun replace(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = (node as? Map<*, *>)?.let { LinkedHashMap(it) } ?: LinkedHashMap<Any?, Any?>()
        val child = replace(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    /** Keys that sort by the time they were pushed, as the real client's push keys do. */
    fun pushKey(): String {
        val now = System.currentTimeMillis()
        pushCount = if (now == lastPushTime) pushCount + 1 else 0
        lastPushTime = now
        return "-" + now.toString(36).padStart(9, '0') + pushCount.toString(36).padStart(4, '0')
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).associate { it.toString() to fromJson(value.get(it)) }
        is Int -> value.toLong()
        JSONObject.NULL -> null
        else -> value
    }
}

/** Firebase's key order: keys that are 32-bit integers first, by value, then the others as text. */
private val keyOrder = compareBy<String>({ it.toIntOrNull() == null }, { it.toIntOrNull() }, { it })

/** Firebase's order of child values: missing, false, true, numbers, strings, then objects. */
private val valueOrder = compareBy<Any?>(
    {
        when (it) {
            null -> 0
            false -> 1
            true -> 2
            is Number -> 3
            is String -> 4
            else -> 5
        }
    },
    { (it as? Number)?.toDouble() },
    { it as? String }
)

private fun propertyName(getterOrSetter: String, prefix: String): String? {
    if (!getterOrSetter.startsWith(prefix) || getterOrSetter.length == prefix.length) return null
    return getterOrSetter.substring(prefix.length).replaceFirstChar { it.lowercaseChar() }
}

/** A model object, List, Map or plain value as the tree holds it. */
private fun toTree(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Number -> value.toDouble()
    is Map<*, *> -> value.entries.associate { it.key.toString() to toTree(it.value) }
        .filterValues { it != null }.ifEmpty { null }
    is List<*> -> toTree(value.withIndex().associate { it.index.toString() to it.value })
    else -> toTree(value.javaClass.methods.filter {
        it.parameterCount == 0 && it.declaringClass != Any::class.java &&
            !Modifier.isStatic(it.modifiers) && !it.isAnnotationPresent(Exclude::class.java)
    }.mapNotNull { method ->
        val name = propertyName(method.name, "get")
            ?: if (method.returnType == Boolean::class.javaPrimitiveType) propertyName(method.name, "is") else null
        name?.let { it to method.invoke(value) }
    }.toMap())
}

/** Maps a subtree onto a model class: no-arg constructor, setters, unknown children ignored. */
@Suppress("UNCHECKED_CAST")
private fun <T> fromTree(value: Any?, type: Class<T>): T? {
    if (value == null) return null
    val result: Any? = when (type) {
        String::class.java -> value.toString()
        Int::class.java, Int::class.javaObjectType -> (value as Number).toInt()
        Long::class.java, Long::class.javaObjectType -> (value as Number).toLong()
        Double::class.java, Double::class.javaObjectType -> (value as Number).toDouble()
        Boolean::class.java, Boolean::class.javaObjectType -> value as Boolean
        Any::class.java, Map::class.java -> value
        else -> {
            val map = value as? Map<*, *> ?: return null
            type.getDeclaredConstructor().newInstance().also { bean ->
                for (setter in type.methods) {
                    val name = propertyName(setter.name, "set") ?: continue
                    if (setter.parameterCount != 1 || !map.containsKey(name)) continue
                    setter.invoke(bean, fromTree(map[name], setter.parameterTypes[0]))
                }
            }
        }
    }
    return result as T?
}

class DataSnapshot internal constructor(
    val key: String?,
    private val value: Any?,
    private val order: List<String>? = null
) {
    val children: Iterable<DataSnapshot>
        get() {
            val map = value as? Map<*, *> ?: return emptyList()
            return (order ?: map.keys.map { it.toString() }.sortedWith(keyOrder)).map { DataSnapshot(it, map[it]) }
        }

    fun exists(): Boolean = value != null

    fun <T> getValue(type: Class<T>): T? = fromTree(value, type)
}

open class Query internal constructor(
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val equal: Any? = null,
    private val filtered: Boolean = false,
    private val last: Int? = null
) {
    fun orderByChild(name: String): Query = Query(path, name, equal, filtered, last)

    /**
     * Only a String or null is accepted here, and it is compared only against a child's value,
     * while the real client has overloads for numbers and booleans.
     */
    fun equalTo(value: String?): Query = Query(path, orderBy, value, true, last)

    fun limitToLast(limit: Int): Query = Query(path, orderBy, equal, filtered, limit)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = deliver(listener)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Tree.listeners.add(this to listener)
        deliver(listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        // This drops the listener from every query it was added to, not only from this one as the
        // real client does.
        Tree.listeners.removeAll { it.second === listener }
    }

    internal fun deliver(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot()) }
    }

    private fun snapshot(): DataSnapshot {
        val key = path.lastOrNull()
        val value = Tree.get(path)
        // Without orderByChild, any equalTo and limitToLast are ignored here, while the real
        // client then orders and filters by key.
        if (orderBy == null || value !is Map<*, *>) return DataSnapshot(key, value)
        val byChild = { k: String -> (value[k] as? Map<*, *>)?.get(orderBy) }
        var keys = value.keys.map { it.toString() }
            .filter { !filtered || byChild(it) == equal }
            .sortedWith(compareBy(valueOrder, byChild).thenComparing(keyOrder))
        if (last != null) keys = keys.takeLast(last)
        return DataSnapshot(key, value.filterKeys { it in keys }.ifEmpty { null }, keys)
    }
}

class DatabaseReference internal constructor(path: List<String>) : Query(path) {
    val key: String?
        get() = path.lastOrNull()

    fun child(path: String): DatabaseReference = DatabaseReference(this.path + path.split('/').filter { it.isNotEmpty() })

    fun push(): DatabaseReference = child(Tree.pushKey())

    fun setValue(value: Any?): Task<Void> = write { Tree.set(path, toTree(value)) }

    fun updateChildren(values: Map<String, Any>): Task<Void> =
        write { values.forEach { (child, value) -> Tree.set(path + child.split('/'), toTree(value)) } }

    fun removeValue(): Task<Void> = setValue(null)

    private fun write(change: () -> Unit): Task<Void> {
        // The change is made at once and the task is already successful; the real client completes
        // the task only after the server confirms the write.
        change()
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }
}
