/*
 * Orders queued ContentValues items so that the most urgent item comes first.
 */
package cn.torribex.table;

import android.content.ContentValues;

import cn.torribex.utils.StringUtil;

import java.util.Comparator;

public class PriorityComparator implements Comparator<ContentValues> {

	
	@Override
	public int compare(ContentValues cvA, ContentValues cvB) {
		int priA, priB;
		Long timestampA, timestampB;		
				
		int processingA = cvA.getAsInteger("IsProcessing");
		int processingB = cvB.getAsInteger("IsProcessing");
		
		if (processingA==Priority.IS_PROCESSING){
			priA = Priority.PR_LEVEL_TOP; // 1 is the highest priority
		}else{
			priA = cvA.getAsInteger("priority");
		}

			if (processingB==Priority.IS_PROCESSING)
				priB = Priority.PR_LEVEL_TOP; // 1 is the highest priority
			else
				priB = cvB.getAsInteger("priority");

		timestampA = cvA.getAsLong("EnqueueTimeStamp");
		timestampA = StringUtil.parseNull(timestampA);

		timestampB = cvB.getAsLong("EnqueueTimeStamp");
		timestampB = StringUtil.parseNull(timestampB);

		if (priA==priB){
			return timestampA.compareTo(timestampB);
		}else{
			return priA - priB;
		}

	}

}
