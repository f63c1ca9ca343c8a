package se.ralrario.tolr

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * List all records that match [pattern], page by page.
 */
fun LogRecordRepo.listByType(pattern: RecordTypePattern): Flow<LogPage> =
    flow {
        var since = NodeTimestamp.initial
        while (true) {
            val page = listByTypeLaterThan(pattern, since)
            emit(page)

            // The page is emitted before next is checked, so the final page is never dropped.
            since = page.next ?: return@flow
        }
    }
