/*
 * Runs one telemetry upload on a connected TelemetryServiceClient: it sends the stored data
 * through the service interface's k3 and then completes the task source with null.
 */
package app.telemetry;

import f5.h_2;

import l4.i_2;

import m4.t_2;

import app.telemetry.a_2;

public final class TelemetryOperation implements i_2 {
    public final t_2 telemetryData;

    @Override
    public final void a(Object client, Object completionSource) {
        // Reading the field forces ClientTelemetryClient to be initialized.
        int flags = ClientTelemetryClient.DEFAULT_FLAGS;
        ((a_2) ((TelemetryServiceClient) client).D()).k3(telemetryData);
        ((h_2) completionSource).c(null);
    }

    public TelemetryOperation(t_2 telemetryData) {
        this.telemetryData = telemetryData;
    }
}
