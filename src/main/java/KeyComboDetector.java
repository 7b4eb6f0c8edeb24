/**
 * Turns key presses into numbered commands. It recognises single keys and two- or three-key
 * sequences whose presses come within 300 ms of each other. recordKey maps each key through
 * toKeyCommand, appends it to keyHistory, measures the time since the previous press and runs
 * detectCombo, which may set pendingCommand and trim the history. takeCommand hands each pending
 * command out once and then resets it to -1. keyIntervalMs is static, so every instance shares the
 * last measured interval.
 */
public final class KeyComboDetector {
	//判断组合键的历史记录
    public int[] keyHistory = new int[6];
    public int historySize = 0;
    //最后的指令
    public int pendingCommand = -1;
    //按键的时间
    public long lastKeyTime = System.currentTimeMillis();
    public static long keyIntervalMs;
    
	public KeyComboDetector() {
        // The interval field is static, so this resets it for every instance.
        keyIntervalMs = 0L;
    }
	/**
	 * 查看组合键是否有效，根据组合键判断对应指令
	 */
    private void detectCombo()
    {
    	/*
		 * 超过间隔
		 */
        if(keyIntervalMs > 300L && historySize > 1)
            discardKeys(historySize - 1);
        // Three quick keys are all discarded after the check, whether a pattern matched or not;
        // '6','6','5' maps to -4,-4,-5 and gives 7.
        if(keyIntervalMs <= 300L && historySize == 3)
        {
        	/*
        	 *三个按键
        	 */
            if(keyHistory[0] == -6 && keyHistory[1] == -6)
                pendingCommand = 8;
            else
            if(keyHistory[0] == -4 && keyHistory[1] == -4 && keyHistory[2] == -5)
                pendingCommand = 7;
            discardKeys(historySize);
        } else
        if(keyIntervalMs <= 300L && historySize == 2)
        {
        	/*
			 *两个按键
       	*/
            if(keyHistory[0] == -3)
            {
                // '4' twice gives 6 but keeps both keys, so a third quick key reaches the
                // three-key branch; '4' then '5' gives 4 and clears the history.
                if(keyHistory[1] == -3)
                    pendingCommand = 6;
                else
                if(keyHistory[1] == -5)
                {
                    pendingCommand = 4;
                    discardKeys(historySize);
                }
            } else
            if(keyHistory[0] == -4)
            {
                if(keyHistory[1] == -4)
                    pendingCommand = 5;
                else
                if(keyHistory[1] == -5)
                {
                    pendingCommand = 4;
                    discardKeys(historySize);
                }
            } else
            if(keyHistory[0] == 51)
                switch(keyHistory[1])
                {
                default:
                    break;
                case -3: // '4'
                case 2: // '\002'
                    pendingCommand = 12;
                    break;
                case 51: // '3'
                    pendingCommand = 9;
                    break;
                case 55: // '7'
                    pendingCommand = 11;
                    break;
                case 49: // '1'
                    pendingCommand = 10;
                    break;
                }
        } else
        if(historySize == 1)
        {	
            // The cases that decrement historySize consume the key. -4, -3 and unlisted codes stay
            // at slot 0 so they can start a combo. For example, '5' maps to -5, sets command 4 and
            // empties the history.
            switch(keyHistory[0])
            {
            default:
                break;
            case -7:
            case 35: 
            	pendingCommand = 22;
                historySize--;
                break;
            case -6:
            case 42:
                pendingCommand = 20;
                historySize--;
                break;
            case -5: 
            	pendingCommand = 4;    
            	historySize--;
                break;  
            case -4: 
            	pendingCommand = 2; 
            	break;
            case -3: 
            	pendingCommand = 1;
                break;
            case -2: 
            	pendingCommand = 3;
            	historySize--;  
            	break;
            case -1: 
            	pendingCommand = 0;
            	historySize--;  
            	break;
            case 48:
                pendingCommand = 21;
                historySize--;
                break;
            }
        } 
        else return;
    }
    //添加一个按键方式的判断
    public final void recordKey(int oKey)
    {
        // The key is stored at the old historySize, so detectCombo sees it as the last entry.
        keyHistory[historySize++] = toKeyCommand(oKey);
        long temptime = lastKeyTime;
        lastKeyTime = System.currentTimeMillis();
        // Computed before detectCombo, which reads it to choose between combo and single-key
        // handling.
        keyIntervalMs = lastKeyTime - temptime;
        detectCombo();
    }
    //当前判断结束后清除指令数据
    private void discardKeys(int amt)
    {
        // Copies amt entries starting at index amt down to index 0. With two keys and amt 1, slot
        // 1 moves to slot 0. With amt equal to historySize, only the reduced count matters.
        System.arraycopy(keyHistory, amt, keyHistory, 0, amt);
        historySize -= amt;
    }
    /**
     * 将数字键 2、4、5、6、8 映射为指令值，其他按键原样返回
     */
    private static int toKeyCommand(int key)
    {
        // The results are the codes detectCombo tests for, so a digit key and a key that already
        // reports that negative code are handled alike.
        switch(key)
        {
        case 50: // '2'
            return -1;

        case 52: // '4'
            return -3;

        case 53: // '5'
            return -5;

        case 54: // '6'
            return -4;

        case 56: // '8'
            return -2;
        }
        return key;
    }
    //判断后当前有效指令
    public final int takeCommand()
    {
        // -1 means no command; taking a command resets the field, so each command is returned
        // once.
        if(pendingCommand == -1)
            return -1;
        int temp = pendingCommand;
        pendingCommand = -1;
        return temp;
    }
}
