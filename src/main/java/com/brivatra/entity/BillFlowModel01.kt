/*
 * Pairs a year string with an ArrayList of BillFlowModel02 records.
 */
package com.brivatra.entity

import java.util.ArrayList

class BillFlowModel01 {

    var year: String? = null
    var records: ArrayList<BillFlowModel02.RecordsBean>? = null
}
