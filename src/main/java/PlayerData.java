public final class PlayerData
{				
		public int hp;				
		public int maxHp;		
		public int mp;				
		public int maxMp;		
		public int skillLevels[];		
		public int skillPoints;	
		public boolean skillUnlocked[];	
		public int deathCount;		
		public int itemCounts[];		
		public int equipIds[];		
		public int gold;				
		/**
		 * Room for 7 skills, 2 item kinds and 4 equipment ids, all starting at zero or false.
		 */
		public PlayerData()			
		{			
				skillLevels = new int[7];										
				skillUnlocked = new boolean[7];	
				itemCounts = new int[2];	
				equipIds = new int[4];		
    }
}
