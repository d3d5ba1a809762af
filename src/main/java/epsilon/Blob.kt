/*
 * Declares a source of bytes that are read asynchronously, with the work run through a given
 * executor.
 */
package epsilon

import java.util.concurrent.Executor

import koncurrent.Later

interface Blob {
    fun readBytes(executor: Executor): Later<ByteArray>
}
