/*
 * Wraps a nullable list of collect entries together with a count.
 */
package com.talletor.ipole.bean

class CollectBody {
    var list :List<CollectListBean>?= null
    var count :Int? = 0

}
