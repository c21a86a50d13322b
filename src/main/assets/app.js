/*
 * The page's controls. Each request shows its outcome on the status line, and every
 * notification is listed with its time and hex bytes, which 儲存 CSV hands to the bridge.
 */
import { base64ToHex, hexToBase64, toCsv } from "./protocol.mjs";

const status = document.getElementById("status");
const link = document.getElementById("link");
const packet = document.getElementById("packet");
const list = document.getElementById("notifications");
const received = [];

function onClick(id, action) {
    document.getElementById(id).addEventListener("click", action);
}

// Runs a request on click. The status line shows the success text, or the message of a rejected
// request or of a thrown error.
function run(id, request, success) {
    onClick(id, () => {
        try {
            request().then((message) => { status.textContent = success(message); },
                (message) => { status.textContent = message; });
        } catch (error) {
            status.textContent = error.message;
        }
    });
}

run("scan", () => ble.scan(), (name) => "已選取 " + name);
run("connect", () => ble.connect(), () => { link.textContent = "已連線"; return "已連線"; });
run("send", () => ble.write(hexToBase64(packet.value)), () => "已傳送");
onClick("disconnect", () => ble.disconnect());
onClick("save", () => ble.saveCsv(toCsv(received)));

ble.onNotify = (base64) => {
    const row = { time: new Date().toLocaleString("zh-TW", { hour12: false }), hex: base64ToHex(base64) };
    received.push(row);
    const item = document.createElement("li");
    item.textContent = row.time + "　" + row.hex;
    list.append(item);
};
ble.onDisconnected = () => { link.textContent = "未連線"; };
