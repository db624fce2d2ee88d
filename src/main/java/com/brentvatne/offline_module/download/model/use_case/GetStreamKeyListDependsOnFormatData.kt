/*
 * Wraps the FormatData mapper as a callable use case that turns formats into stream keys, skipping
 * Other entries.
 */
package com.brentvatne.offline_module.download.model.use_case

import com.brentvatne.offline_module.download.model.download.FormatData
import com.brentvatne.offline_module.download.model.mappers.format_data.FormatDataMapper
import com.google.android.exoplayer2.offline.StreamKey

class GetStreamKeyListDependsOnFormatData {
    operator fun invoke(formatDataList: List<FormatData>): List<StreamKey> {
        return FormatDataMapper.mapFormatDataToStreamKeyList(formatDataList)
    }
}
