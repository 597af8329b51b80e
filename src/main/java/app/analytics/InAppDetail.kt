/*
 * Holds one in-app message: its HTML, base, display delay, enter and exit animation pair and
 * optional journey and trigger ids, with toString on both classes printing every constructor
 * field.
 */
package app.analytics

data class InAppDetail(
    val id: Long, val type: Int, val base: String, val html: String, val delay: Int,
    val anim: InAppAnimation, var journeyId: Long?, var journeySubId: Long?, var triggerId: Long?
) {

    /**
     * These two are declared in the body, so they start at zero, can change after construction,
     * and take no part in equals, hashCode, copy or toString.
     */
    var margin = 0
    var position = 0

    data class InAppAnimation(
        val animIn: TransitionType,
        val animOut: TransitionType,
    ) {
        override fun toString(): String {
            return "Animation(animIn=$animIn, animOut=$animOut)"
        }
    }

    override fun toString(): String {
        return "InAppDetailEntity(" +
                "id=$id, type=$type, base=$base, html=$html, delay=$delay, anim=$anim, " +
                "journeyId=$journeyId, journeySubId=$journeySubId, triggerId=$triggerId)"
    }
}
