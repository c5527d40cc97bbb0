/*
 * Extends the legacy IPlayable interface and declares nothing of its own.
 */
package com.garvotix.music.core.player

interface IPlayable : com.garvotix.music.core.data.legacy.entity.IPlayable
