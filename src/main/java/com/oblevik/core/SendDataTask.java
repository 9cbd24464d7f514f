package com.oblevik.core;

/**
 * Sends one command of a request without waiting for a reply, on the thread that runs it.
 */
class SendDataTask implements Runnable {
    private final BLECommandRequest request;
    private final byte[] data;

    /**
     * The array is held as given until run sends it.
     */
    SendDataTask(BLECommandRequest request, byte[] data) {
        this.request = request;
        this.data = data;
    }

    @Override
    public void run() {
        // No reply is awaited and nothing is reported back.
        request.SendDataNotResponse(data);
    }
}
