/**
 * 按键映射器
 * 将平台按键码映射到统一的虚拟键码
 */
public final class KeyMapper {

    /**
     * 将平台按键码映射到统一虚拟键码
     * @param platformKeyCode 平台返回的按键码
     * @return 映射后的虚拟键码，未映射的按键返回-100
     */
    public static int mapKey(int platformKeyCode) {
        // Every case assigns a value, so the initial 0 is never returned; codes with no case yield
        // -100.
        int mappedKey = 0;

        switch (platformKeyCode) {
            case -20:
            case 20:
                // 取决于本机开火键的按键码
                if (KeyState.fireKeyCode == -5) {
                    // When the fire key reports -5, codes ±20 act like -5 (giving 5); otherwise
                    // they act like -6 and 21 (giving 7).
                    mappedKey = 5;
                    break;
                }
                mappedKey = 7;
                break;
            case -8:
                mappedKey = 22;
                break;
            case -7:
            case 22:
                mappedKey = 3;
                break;
            case -6:
            case 21:
                mappedKey = 7;
                break;
            case -5:
                mappedKey = 5;
                break;
            case -4:
                mappedKey = 6;
                break;
            case -3:
                mappedKey = 4;
                break;
            case -2:
                mappedKey = 8;
                break;
            case -1:
                mappedKey = 2;
                break;

            // ==================== 功能键 ====================
            case 35:   // '#'
                mappedKey = 26;
                break;
            case 42:   // '*'
                mappedKey = 25;
                break;

            // ==================== 数字键 0-9 ====================
            case 48:   // '0'
                // Digit keys mostly map to 10 plus the digit, so '2' (12) and '8' (18) share
                // Prompt's page actions with keys 2 and 8. '7' and '9' become 23 and 24 instead,
                // so 17 and 19 are never produced.
                mappedKey = 10;
                break;
            case 49:   // '1'
                mappedKey = 11;
                break;
            case 50:   // '2'
                mappedKey = 12;
                break;
            case 51:   // '3'
                mappedKey = 13;
                break;
            case 52:   // '4'
                mappedKey = 14;
                break;
            case 53:   // '5'
                mappedKey = 15;
                break;
            case 54:   // '6'
                mappedKey = 16;
                break;
            case 55:   // '7'
                mappedKey = 23;
                break;
            case 56:   // '8'
                mappedKey = 18;
                break;
            case 57:   // '9'
                mappedKey = 24;
                break;

            default:
                mappedKey = -100;
                break;
        }

        return mappedKey;
    }
}
