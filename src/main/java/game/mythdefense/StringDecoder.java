/*
 * Turns an entry of ByteTable into text. The entry's last four bytes serve as a repeating key, and
 * the bytes before them are unmasked in place and then read as UTF-8. decodeString holds a shared
 * lock while it uses the static key and buffer, copies the entry into them and calls applyKeyXor.
 * It returns an empty string for an out-of-range id or on any exception.
 */
package game.mythdefense;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StringDecoder {

    private static byte[] key = new byte[4];
    /**
     * Shared scratch space that every call reuses; each call reads back only the first length-4
     * bytes, so bytes left over from a longer earlier entry are never read.
     */
    private static byte[] buffer = new byte[512];
    private static Lock lock = new ReentrantLock();

    // 从ByteTable中取出指定ID的字节数据，解码后返回字符串
    public static String decodeString(int decoderId) {
        String result = "";
        // 检查ID是否在有效范围内
        if (decoderId < 0 || decoderId >= ByteTable.tables.length) {
            return result;
        }

        // The lock keeps two threads from overwriting key and buffer in the middle of each other's
        // decode.
        lock.lock();
        try {
            // 复制解码密钥（最后4字节）
            System.arraycopy(ByteTable.tables[decoderId], ByteTable.tables[decoderId].length - 4, key, 0, 4);
            // 复制编码的字节数据（排除最后4字节密钥）
            System.arraycopy(ByteTable.tables[decoderId], 0, buffer, 0, ByteTable.tables[decoderId].length - 4);
            // 获取有效数据长度
            int dataLength = ByteTable.tables[decoderId].length - 4;
            // 执行解码
            applyKeyXor(buffer, key, dataLength, 19, 5);
            // 将解码后的字节转换为UTF-8字符串
            result = new String(buffer, 0, dataLength, "UTF-8");
        } catch (Exception e) {
            // 如果发生异常，返回空字符串
            return result;
        } finally {
            lock.unlock();
        }
        return result;
    }

    // 使用密钥对字节数组进行XOR解码操作
    // @param data 待解码的字节数组
    // @param key 解码密钥
    // @param length 需要解码的字节数量
    // @param baseValue 基础值（用于计算位置偏移）
    // @param multiplier 乘数（用于计算位置偏移）
    private static void applyKeyXor(byte[] data, byte[] key, int length, int baseValue, int multiplier) {
        // 检查密钥是否为空（全零密钥），如果是则跳过解码
        boolean isNullKey = true;
        for (byte b : key) {
            if (b != 0) {
                isNullKey = false;
                break;
            }
        }
        if (isNullKey) return;

        int keyLength = key.length;
        int actualLength = Math.min(length, data.length);
        int keyIndex = 0;

        for (int position = 0; position < actualLength; ++position) {
            // 计算位置偏移：(位置 + 基础值) * 乘数 - 位置
            int offset = (position + baseValue) * multiplier - position;
            data[position] -= offset;
            // XOR解码：使用密钥循环异或
            data[position] = (byte) (data[position] ^ key[keyIndex]);
            ++keyIndex;
            // 密钥循环
            if (keyIndex >= keyLength) {
                keyIndex = 0;
            }
        }
    }
}
