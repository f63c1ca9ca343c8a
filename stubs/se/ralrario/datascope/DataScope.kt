// Stand-in for the maker's se.ralrario.datascope library, which cannot be had: a database that
// runs blocks of work on its connection, a write in one transaction.
package se.ralrario.datascope

interface DataScope {
    /**
     * Runs [block] in one transaction and returns its value. A write made inside a running write
     * joins it; hooks run only after the outermost commit, and a throw rolls back and runs none.
     */
    suspend fun <T> write(block: suspend Scope.(Scope) -> T): T

    /**
     * Holds the connection for [block] without opening a transaction; joins a running write.
     */
    suspend fun <T> read(block: suspend Scope.(Scope) -> T): T

    interface Scope {
        fun addPostCommitHook(hook: suspend () -> Unit)
    }
}
