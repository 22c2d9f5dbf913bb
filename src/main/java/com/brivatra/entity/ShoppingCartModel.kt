/*
 * Models a paged result of cart records. Each record groups one shop with its list of goods and
 * carries selection flags. Every nested class implements Serializable, so the whole model can be
 * passed as one serialized object.
 */
package com.brivatra.entity

import java.io.Serializable

class ShoppingCartModel : Serializable {

    var total: Int = 0
    var size: Int = 0
    var current: Int = 0
    var pages: Int = 0
    var isSearchCount: Boolean = false
    /**
     * Stays null until assigned, so callers must check for null before iterating.
     */
    var records: List<RecordsBean>? = null

   class RecordsBean:Serializable{
       var goodsDtoList: ArrayList<GoodsDtoListBean>? = null
       var isBool:Boolean=false//是否选中
       var isBool2:Boolean=false//是否选中
       var producerId:Int=0

       /**
        * Defaults to true, unlike isBool and isBool2, which start false.
        */
       var isBool3: Boolean =true //标记是否备注过


       var shop: shopBean? = null

     class shopBean:Serializable{

         var chargeName: String? = null
         var custoPhone: String? = null
         var id: Int = 0
         var shopIntroduce: String? = null
         var shopLicenseNum: String? = null
         var shopLogoUrl: String? = null
         var shopName: String? = null
     }

       class GoodsDtoListBean:Serializable {
           var name:String?=null
           var id: Int = 0
           var quantity: Int = 0
           var deducXbNum: Int = 0
           var rmbUnitPrice: Int = 0
           var unitPrice: Float = 0.toFloat()
           var status: Int = 0
           var auditStatus: Int = 0
           var productId: Int = 0
           var showPicUrls: String? = null
           var isBool=false
           var isBool2=false
           var traceQrcodeUrl: String? = null
           var collectStatus: Int = 0 // 是否收藏
       }
    }
}
