/*
 * Holds one recommended item as a data class. equals, hashCode, copy and toString are built from
 * all thirteen constructor properties, the private ones included.
 */
package io.utk.ui.features.contentview.adapter

/**
 * Only six properties are public: contentType, id, name, creatorName, screenshot and views. The
 * adapter reads name, creatorName, views and screenshot.
 */
data class RecommendedContent constructor(val contentType: Int,
                                          val id: Long,
                                          val name: String,
                                          private val description: String,
                                          private val creatorUid: Long,
                                          val creatorName: String,
                                          private val creatorRank: Int,
                                          val screenshot: String,
                                          val views: Long,
                                          private val rating: Int,
                                          private val featured: Int,
                                          private val status: Int,
                                          private val created: Long)
