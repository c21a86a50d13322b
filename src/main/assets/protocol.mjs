/*
 * Packets as the page shows them: hex text such as "01 02 03" to the Base64 the bridge takes
 * ("AQID") and back, and the CSV text of the received packets.
 */
export function hexToBase64(hex) {
    const digits = hex.replace(/\s+/g, "");
    if (!/^([0-9a-fA-F]{2})+$/.test(digits)) {
        throw new Error("請輸入十六進位封包，例如 01 02 03");
    }
    let bytes = "";
    for (let i = 0; i < digits.length; i += 2) {
        bytes += String.fromCharCode(parseInt(digits.slice(i, i + 2), 16));
    }
    return btoa(bytes);
}

export function base64ToHex(base64) {
    return Array.from(atob(base64), (c) => c.charCodeAt(0).toString(16).padStart(2, "0"))
        .join(" ").toUpperCase();
}

// A header row, then one time,hex row per received packet.
export function toCsv(rows) {
    return ["時間,資料", ...rows.map((row) => row.time + "," + row.hex)].join("\r\n") + "\r\n";
}
