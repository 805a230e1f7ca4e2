package io.utk.common.extensions

import com.koushikdutta.ion.builder.Builders

import java.io.File

/** Adds every file as its own part under the same name; no files leaves the request as it is. */
fun Builders.Any.M.setMultipartFiles(name: String, files: List<File>): Builders.Any.M =
    files.fold(this) { request, file -> request.setMultipartFile(name, file) }
