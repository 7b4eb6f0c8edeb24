public final class PlayerData
{				
		public int level;				
		public int experience;		
		public int expToNext;				
		public int skillPoints;		
		public int skillLevels[];		
		public int pendingUpgrades;	
		public boolean skillUnlocked[];	
		public int deathCount;		
		public int maxStats[];		
		public int stats[];		
		public int stage;				
		/**
		 * Room for 7 skills, 2 maximum stats and 4 stats, all starting at zero or false.
		 */
		public PlayerData()			
		{			
				skillLevels = new int[7];										
				skillUnlocked = new boolean[7];	
				maxStats = new int[2];	
				stats = new int[4];		
    }
}
