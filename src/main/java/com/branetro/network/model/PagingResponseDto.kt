package com.branetro.network.model

/**
 * The paging block of a paged response; nothing in the app reads its fields.
 */
class PagingResponseDto
