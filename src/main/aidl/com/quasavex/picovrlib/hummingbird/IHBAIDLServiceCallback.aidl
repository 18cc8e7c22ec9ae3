package com.quasavex.picovrlib.hummingbird;

// Registered with the controller service; the service calls nothing back yet.
interface IHBAIDLServiceCallback {
}
