/*
 * Wraps window.AndroidBle. Each request gets a new numeric id and returns a Promise that
 * window.androidBleResult settles: resolved with the message when ok, rejected with it when not.
 * Notifications and disconnects are handed on to ble.onNotify and ble.onDisconnected.
 */
(function () {
    let nextId = 1;
    const pending = new Map();

    function request(method, ...args) {
        const id = nextId++;
        return new Promise((resolve, reject) => {
            pending.set(id, { resolve, reject });
            window.AndroidBle[method](id, ...args);
        });
    }

    window.androidBleResult = (id, ok, message) => {
        const settle = pending.get(id);
        if (settle) {
            pending.delete(id);
            (ok ? settle.resolve : settle.reject)(message);
        }
    };
    window.androidBleNotify = (base64) => window.ble.onNotify(base64);
    window.androidBleDisconnected = () => window.ble.onDisconnected();

    window.ble = {
        scan: () => request("scan"),
        connect: () => request("connect"),
        write: (base64) => request("write", base64),
        disconnect: () => window.AndroidBle.disconnect(),
        saveCsv: (text) => window.AndroidBle.saveCsv(text),
        onNotify: () => {},
        onDisconnected: () => {}
    };
})();
