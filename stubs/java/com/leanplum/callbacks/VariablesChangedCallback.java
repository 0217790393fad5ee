// Plain stand-in for the Leanplum SDK, which is not served / not reachable here.
package com.leanplum.callbacks;

public abstract class VariablesChangedCallback {
    public abstract void variablesChanged();
}
