/*
 * Empty marker event that BaseFragment.httpError posts on the default EventBus.
 */
package com.norravia.thd.event;

public class TokenExpireEvent {
}
