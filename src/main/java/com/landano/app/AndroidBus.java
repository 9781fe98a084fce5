package com.landano.app;

import com.squareup.otto.Bus;

/**
 * The application's event bus. Events are delivered on the main thread, which otto enforces.
 */
public class AndroidBus extends Bus {
}
