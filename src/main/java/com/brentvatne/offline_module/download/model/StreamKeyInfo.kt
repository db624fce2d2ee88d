/*
 * Holds two indexes: a track group and a format inside it.
 */
package com.brentvatne.offline_module.download.model

class StreamKeyInfo constructor(val trackGroupIndex: Int, val formatIndex: Int)
