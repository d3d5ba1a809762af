// Stand-in for the koncurrent library.
package koncurrent

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class Progress(val stage: String, val done: Long, val total: Long)

open class Later<T> : CompletableFuture<T>() {
    val progressListeners = CopyOnWriteArrayList<(Progress) -> Unit>()
}

class PendingLater<T>(val executor: Executor) : Later<T>() {
    fun setStages(vararg names: String) = names.map { name ->
        { done: Int, total: Long -> Progress(name, done.toLong(), total) }
    }

    fun updateProgress(progress: Progress) = executor.execute {
        progressListeners.forEach { it(progress) }
    }

    fun resolveWith(value: T) = executor.execute { complete(value) }
}

fun CoroutineScope.later(block: suspend CoroutineScope.() -> Unit) = launch(block = block)
