/*
 * Sends one report of the request's kind and, only when that send succeeds, stores the current
 * time as that kind's last send.
 */
package app.upload;

public class ReportSendTask implements Runnable {
    private final ReportSender sender;
    private final RemoteSettings.Request request;

    public ReportSendTask(ReportSender sender, RemoteSettings.Request request) {
        this.sender = sender;
        this.request = request;
    }

    @Override
    public void run() {
        if (sender.send(request.kind)) {
            RemoteSettings.getInstance().setLastSend(request.kind, System.currentTimeMillis());
        }
    }
}
