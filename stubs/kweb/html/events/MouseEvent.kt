// STAND-IN for the kweb UI framework: the event a click handler receives.
package kweb.html.events

/**
 * Carries no fields here, unlike kweb's MouseEvent, which holds button, position and key details.
 */
class MouseEvent
