/*
 * Wraps the FormatData mapper as a callable use case that turns formats into JSON strings, one per
 * format.
 */
package com.brentvatne.offline_module.download.model.use_case

import com.brentvatne.offline_module.download.model.download.FormatData
import com.brentvatne.offline_module.download.model.mappers.format_data.FormatDataMapper

class GetFormatDataJsonListDependsOnFormatDataList {
    operator fun invoke(formatDataList: List<FormatData>): List<String> {
        return FormatDataMapper.mapFormatDataListToJsonList(formatDataList)
    }
}
