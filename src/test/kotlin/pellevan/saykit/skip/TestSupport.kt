/*
 * Lists the names of the events SayKit has tracked, in order.
 */
package pellevan.saykit.skip

fun SayKitComponent.eventNames() = eventTracker().events.map { it.event }
