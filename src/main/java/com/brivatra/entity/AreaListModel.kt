/*
 * Models a three-level area tree: AreaListModel holds ChildrenBeanX entries, which hold
 * ChildrenBean leaves. Each level carries an area code, a name and two selection flags that
 * toString leaves out.
 */
package com.brivatra.entity

class AreaListModel {

    var areaCode:Long  = 0
    var name: String? = null
    var isSelect: Boolean = false
    var isSelect2: Boolean = false
    var children: List<ChildrenBeanX>? = null

    /**
     * Builds JSON-like text by concatenation. The name goes in unescaped between quotes, and
     * children is rendered through List.toString, which calls each child's toString; for example,
     * code 1, name A and no children give {"areaCode":1,"name":"A","children":null}.
     */
    override fun toString(): String {
        return "{" +
                "\"areaCode\":" + areaCode +
                ",\"name\":\"" + name + '\"'.toString() +
                ",\"children\":" + children +
                '}'.toString()
    }

    class ChildrenBeanX {

        var areaCode:Long  = 0
        var name: String? = null
        var isSelect: Boolean = false
        var isSelect2: Boolean = false
        var children: List<ChildrenBean>? = null

        override fun toString(): String {
            return "{" +
                    "\"areaCode\":" + areaCode +
                    ",\"name\":\"" + name + '\"'.toString() +
                    ",\"children\":" + children +
                    '}'.toString()
        }

        class ChildrenBean {

            var areaCode:Long  = 0
            var name: String? = null
            var isSelect: Boolean = false
            var isSelect2: Boolean = false

            override fun toString(): String {
                return "{" +
                        "\"areaCode\":" + areaCode +
                        ",\"name\":\"" + name + '\"'.toString() +
                        '}'.toString()
            }
        }

    }

}
