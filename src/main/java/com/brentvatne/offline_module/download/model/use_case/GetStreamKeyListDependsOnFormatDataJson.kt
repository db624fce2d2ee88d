/*
 * Rebuilds stream keys from stored FormatData JSON strings: it parses them first, dropping
 * unreadable entries, then maps them to keys without Other entries.
 */
package com.brentvatne.offline_module.download.model.use_case

import com.brentvatne.offline_module.download.model.mappers.format_data.FormatDataMapper
import com.google.android.exoplayer2.offline.StreamKey

class GetStreamKeyListDependsOnFormatDataJson {
    operator fun invoke(formatDataJsonList: List<String>): List<StreamKey> {
        val formatDataList = FormatDataMapper.mapFormatJsonToFormatData(formatDataJsonList)
        return FormatDataMapper.mapFormatDataToStreamKeyList(formatDataList)
    }
}
