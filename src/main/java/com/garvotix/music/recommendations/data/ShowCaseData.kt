package com.garvotix.music.recommendations.data

import com.garvotix.music.core.data.legacy.entity.ShowCase

/**
 * One recommendations row: a showcase and the page it came from (0 for the first page; a null
 * showcase marks a page that failed to load).
 */
class ShowCaseData(val showCase: ShowCase?, val pageNumber: Int = 0)
