/*
 * Appends the bytes carried by message 0 (a byte array with its count in arg1, the form
 * AudioDecoder posts) to the service's response buffer, then interprets the buffer. A frame with
 * marker 1, a length byte above 2 and 3 in byte 2 is parsed into semicolon-joined hex tags, but
 * only while EPC reading is on and isValidResponse accepts it; message 3 then goes to the service
 * handler. Shorter frames starting with 1 may keep their length so later messages can extend them.
 * Every other case resets responseLength to 0.
 */
package com.talnolix;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ServiceHandler extends Handler {

    final IvrJackService service;
    WeakReference<IvrJackService> serviceRef;

    /**
     * The first argument is held strongly in service, but handleMessage only reads the weakly held
     * second one.
     */
    ServiceHandler(IvrJackService svc, IvrJackService weakSvc) {
        service = svc;
        serviceRef = new WeakReference<>(weakSvc);
    }

    @Override
    final public void handleMessage(Message message) {
        int i, j, k, tagCount, sum;
        IvrJackService service = serviceRef.get();
        if (message.what != 0) {
            return;
        }

        byte[] data = (byte[]) message.obj;
        // Writing resumes where earlier messages stopped, and the index wraps to 0 after 255, so
        // input beyond 256 bytes overwrites the start of the buffer.
        int rlen = service.responseLength;
        for (i = 0; i < message.arg1; i++) {
            service.response[rlen] = data[i];
            rlen++;
            if (rlen > 255) {
                rlen = 0;
            }
        }
        if (rlen > 6 && service.response[0] == 1 && (service.response[1] & 0xFF) > 2 && service.response[2] == 3) {
            if (service.readingEpc && IvrJackService.isValidResponse(service, service.response, rlen)) {
                // Tags start at byte 4. Besides the count, the loop stops at a negative length
                // byte or a tag reaching past rlen or the buffer.
                tagCount = service.response[3];
                service.inventory = "";
                k = 4;
                // each tag: length byte, tag bytes, checksum byte
                for (i = 0; i < tagCount && k <= rlen && k < service.response.length && service.response[k] >= 0
                        && service.response[k] + k + 1 < service.response.length
                        && rlen >= service.response[k] + k; i++, k = j + 1) {
                    sum = 0;
                    String tag = "";
                    for (j = 1; j <= service.response[k]; j++) {
                        tag = tag + String.format("%02X", service.response[k + j]);
                        sum = sum + service.response[k + j];
                    }
                    j = k + service.response[k] + 1;
                    // The checksum is the low byte of the tag bytes' sum: bytes 0x12, 0x34 give
                    // text 1234 and need 0x46. A mismatch stops parsing but keeps the tags already
                    // collected.
                    if ((byte) sum != service.response[j]) {
                        break;
                    }
                    if (service.inventory.length() > 0) {
                        IvrJackService.appendInventory(service, ";");
                    }
                    service.inventory = service.inventory + tag;
                }
                if (service.inventory.length() > 0) {
                    service.handler.sendEmptyMessage(3);
                }
                service.responseLength = 0;
                return;
            }
            service.responseLength = 0;
        } else if (rlen > 3 && service.response[0] == 1) {
            // While EPCs are read, a partial frame survives only if byte 1 is 0 or byte 2 is 3.
            // One failing isValidResponse leaves the previous responseLength untouched.
            if (!service.readingEpc || service.response[1] == 0 || service.response[2] == 3) {
                if (IvrJackService.isValidResponse(service, service.response, rlen)) {
                    service.responseLength = rlen;
                }
            } else {
                service.responseLength = 0;
            }
        } else {
            service.responseLength = 0;
        }
    }
}
