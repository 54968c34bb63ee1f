/*
 * Splits a channel's item list into pager pages, where each page is a layout id, a start index and
 * an item count. onPrepareFragments must run first: it stores the channel and returns the page
 * count. onConstructChannelFragByNewsItem then asks the activity to build a page from its item
 * sublist. checkChannelPageSwipe returns -1, 0 or 1 as a detail item index lies before, inside or
 * after a given page. The first three strategies use fixed page sizes. The instant-news and
 * thumbnail strategies fill per-page tables as they scan the items.
 */
package rthk.prime.content;

import android.util.Log;

import java.util.Random;

import rthk.prime.R;
import rthk.prime.node.Channel;

public interface IPublishmentStrategy {

	int onPrepareFragments(Channel channel);

	AbstractChannelFrag onConstructChannelFragByNewsItem(int pageid);

	int checkChannelPageSwipe(int currentDetailFragId,
			int currentChannelFragId);

	
	static public class HomePagePublishmentStrategy implements
			IPublishmentStrategy {
		AbstractChannelFragAct mActivityAdaptee;
		Channel channel;

		public HomePagePublishmentStrategy(AbstractChannelFragAct act) {
			this.mActivityAdaptee = act;
		}

		@Override
		public int onPrepareFragments(Channel channel) {
			this.channel = channel;
			// This rounds up. For 13 items, 13 / 6.0 - 13 / 6 = 0.1667, which is not zero, so the
			// result is 3 pages. For 12 items the difference is zero, so the result is 2. An empty
			// channel gives 0.
			return channel.items.size() / 6.0 - channel.items.size() / 6 == 0 ? channel.items
					.size() / 6 : channel.items.size() / 6 + 1;
		}

		@Override
		public AbstractChannelFrag onConstructChannelFragByNewsItem(int pageid) {
			// The end index is clamped to the list size, so for 13 items page 2 gets subList(12,
			// 13) while still passing a page size of 6.
			return this.mActivityAdaptee.onConstructChannelFragByNewsItem(
					R.layout.homepage, pageid * 6,6,
					channel.items.subList(pageid * 6,
							pageid * 6 + 6 > channel.items.size() ? channel.items.size() : pageid * 6 + 6));
		}

		@Override
		public int checkChannelPageSwipe(int currentDetailFragId,
				int currentChannelFragId) {
			// Page 2 covers items 12 to 17, so detail item 11 gives -1, 18 gives 1, and 15 gives
			// 0.
			return currentDetailFragId < currentChannelFragId * 6 ? -1
					: (currentDetailFragId >= currentChannelFragId * 6 + 6 ? 1
							: 0);
		}
	}
	
	
	static public class SohaPublishmentStrategy implements
			IPublishmentStrategy {
		AbstractChannelFragAct mActivityAdaptee;
		Channel channel;

		public SohaPublishmentStrategy(AbstractChannelFragAct act) {
			this.mActivityAdaptee = act;
		}

		@Override
		public int onPrepareFragments(Channel channel) {
			this.channel = channel;
			// Integer division drops the remainder, so 8 items give 2 pages covering items 0 to 5.
			return channel.items.size() / 3;
		}

		@Override
		public AbstractChannelFrag onConstructChannelFragByNewsItem(int pageid) {
			// Page pageid holds items pageid * 3 through pageid * 3 + 2.
			return this.mActivityAdaptee.onConstructChannelFragByNewsItem(
					R.layout.sohafragact, pageid * 3,3,
					channel.items.subList(pageid * 3,
							pageid * 3 + 3));
		}

		@Override
		public int checkChannelPageSwipe(int currentDetailFragId,
				int currentChannelFragId) {

			return currentDetailFragId < currentChannelFragId * 3 ? -1
					: (currentDetailFragId >= currentChannelFragId * 3 + 3 ? 1
							: 0);
		}
	}
	
	static public class IllustratorPublishmentStrategy implements
			IPublishmentStrategy {
		AbstractChannelFragAct mActivityAdaptee;
		Channel channel;

		public IllustratorPublishmentStrategy(AbstractChannelFragAct act) {
			this.mActivityAdaptee = act;
		}

		@Override
		public int onPrepareFragments(Channel channel) {
			this.channel = channel;

			// As with three per page, any remainder below six forms no page: 13 items give 2
			// pages.
			return channel.items.size() / 6;
		}

		@Override
		public AbstractChannelFrag onConstructChannelFragByNewsItem(int pageid) {
			return this.mActivityAdaptee.onConstructChannelFragByNewsItem(
					R.layout.c4, pageid * 6,6,
					channel.items.subList(pageid * 6,
							pageid * 6 + 6));
		}

		@Override
		public int checkChannelPageSwipe(int currentDetailFragId,
				int currentChannelFragId) {

			return currentDetailFragId < currentChannelFragId * 6 ? -1
					: (currentDetailFragId >= currentChannelFragId * 6 + 6 ? 1
							: 0);
		}
	}

	static public class InstantNewsPublishmentStrategy implements
			IPublishmentStrategy {
		AbstractChannelFragAct mActivityAdaptee;
		Channel channel;
		/**
		 * Per-page tables indexed by page id: layout, first item index and item count, with room
		 * for 250 pages.
		 */
		private int [] tempid = new int [250];
		private int [] startid = new int [250];
		private int [] len = new int [250];
		
		public InstantNewsPublishmentStrategy(AbstractChannelFragAct act) {
			this.mActivityAdaptee = act;
		}

		/**
		 * Marks the first five items as large (size 1). A later item is marked large only if it
		 * has an image or a description longer than 500 characters; other items keep whatever size
		 * they already had.
		 */
		private void addSizeToNewsItems(Channel channel){
			int i;
			for(i = 0; i< 5 && i < channel.items.size(); i++){
				channel.items.get(i).size =1;
			}
			for(i = 5; i< channel.items.size(); i++){
				if(channel.items.get(i).image != null|| channel.items.get(i).description != null && channel.items.get(i).description.length() > 500 ){
					channel.items.get(i).size =1;
				}
			}
		}
		
		@Override
		public int onPrepareFragments(Channel channel) {
			// Scanning from item 5, a large item is prepended as L and a small one appended as S,
			// so the pattern always lists its Ls before its Ss. When the pattern equals a
			// template, the scanned items become one page with that template's layout. For
			// example, sizes L, S, L, S build L, LS, LLS, then LLSS, which matches and makes a
			// 4-item page.
			this.channel = channel;
			int i;
			int j;
			int count = 1;
			String currentFragment = "";
			String template[] = { "LLL", "LLLS", "LLSS", "LLSSS", "LSSSS",
					"SSSSS" };
			int template_id [] = {R.layout.lll, R.layout.llls, R.layout.llss,R.layout.llsss,R.layout.lssss,R.layout.sssss};
			
			// Page 0 is a fixed layout holding items 0 to 4 (fewer in a shorter channel), so
			// template pages start at index 5.
			int current = 5;
			addSizeToNewsItems(channel);
			
			tempid[0] = R.layout.instantnewsfirstpage;
			startid [0]= 0;
			// An empty channel still yields this first page, with length 0, so the method returns
			// 1.
			len [0] =Math.min(5, channel.items.size());
			
			for(i = 5; i<channel.items.size(); i++){
				if(channel.items.get(i).size ==1){
					currentFragment = "L"+currentFragment;
				}else {
					currentFragment = currentFragment+"S";
				}
				for(j = 0 ;j< template.length; j++){
					if(currentFragment.contentEquals(template[j])){
					
						tempid[count]= template_id[j];
						startid[count]= current;
						len[count] = currentFragment.length();
						current = current+ currentFragment.length();
						count++;
						currentFragment = "";
					}
				}
			}
			// Items scanned after the last template match form a final page with its own layout.
			if(currentFragment !="" && currentFragment.length() <=4){
				tempid[count]=R.layout.instantchannel_last;
				startid [count]= current;
				len [count] = currentFragment.length();
				count++;
			}
			
			return count;
		}

		@Override
		public AbstractChannelFrag onConstructChannelFragByNewsItem(int pageid) {
			return this.mActivityAdaptee.onConstructChannelFragByNewsItem(
					tempid[pageid], startid[pageid],len[pageid],
					channel.items.subList(startid[pageid],
							startid[pageid] + len[pageid]));
		}

		@Override
		public int checkChannelPageSwipe(int currentDetailFragId,
				int currentChannelFragId) {

			// Uses the page's recorded start and length instead of a fixed page size.
			return currentDetailFragId < startid[currentChannelFragId] ? -1
					: (currentDetailFragId >= startid[currentChannelFragId] + len[currentChannelFragId] ? 1
							: 0);
		}
	}
	
	static public class ThumbnailPublishmentStrategy implements
	IPublishmentStrategy {
		AbstractChannelFragAct mActivityAdaptee;
		Channel channel;
		private int [] tempid = new int [250];
		private int [] startid = new int [250];
		private int [] len = new int [250];
		/**
		 * Both lists share the a1 to a5 layouts at indexes 0 to 4. Video has c0 to c3 at indexes 5
		 * to 8, and photo has c1 to c4. A type of 0 selects video; any other value selects photo.
		 */
		int [] video_template_id =  {R.layout.a1,R.layout.a2,R.layout.a3,R.layout.a4,R.layout.a5,R.layout.c0,R.layout.c1,R.layout.c2,R.layout.c3};
		int [] photo_template_id = {R.layout.a1,R.layout.a2,R.layout.a3,R.layout.a4,R.layout.a5,R.layout.c1,R.layout.c2,R.layout.c3,R.layout.c4};
		int [] template_id;
		/**
		 * Indexes into template_id, used in this order and wrapping after nine pages, so page
		 * layouts repeat in a fixed cycle.
		 */
		int [] hardCodeOrder =  {0,2,6,5,1,3,8,7,4};
		
		
		public ThumbnailPublishmentStrategy(AbstractChannelFragAct act,int type) {
			this.mActivityAdaptee = act;
			if(type==0){
				template_id = video_template_id;
			}else{
				template_id = photo_template_id;
			}
		}

		@Override
		public int onPrepareFragments(Channel channel) {
			// Each chosen length never exceeds the items left, so current ends exactly at the list
			// size and the loop stops. For example, 12 photo items give a1 (5 items), then a3 (4),
			// then c2 for the last 3. An empty channel gives 0 pages.
			this.channel = channel;
			int current = 0;
			int count = 0;
			int countOfhardCodeOrderUsed=0;
			Random myRandom = new Random();
			Log.i("gg","size:"+len.length);
			while(current !=channel.items.size()){
				Log.i("gg","count:"+count);
				int nexttemp = -1;
					// Exactly six items left in photo mode take c4, which holds all six.
					if(channel.items.size()-current==6 && template_id[8]==photo_template_id[8]){
						
						nexttemp = R.layout.c4;
						len[count]=6;
					}else if(channel.items.size()-current <5){
					
						// Fewer than five left: the remainder goes on one page sized to fit, and
						// with four left a3 or c3 is picked at random.
						int news_left = channel.items.size()-current;
						if(news_left == 1){
							nexttemp=R.layout.c0;
						}else if(news_left == 2){
							nexttemp = R.layout.c1; 
						}else if(news_left ==3){
							nexttemp = R.layout.c2;
						}else if(news_left ==4){
							int temp = myRandom.nextInt(2); 
							if(temp ==0){
								nexttemp=R.layout.a3;
							}else{
								nexttemp=R.layout.c3;
							}
						}
						len[count]=news_left;
						
					}else {
						nexttemp = template_id[hardCodeOrder[countOfhardCodeOrderUsed++]];
						// c4 needs six items; with five left the next layout in the order is taken.
						if(nexttemp == R.layout.c4 && channel.items.size()-current < 6){
							nexttemp = template_id[hardCodeOrder[countOfhardCodeOrderUsed++]];
						}
						// A skip of c4 can advance the index twice in one page, so the wrap
						// happens after both advances.
						if(countOfhardCodeOrderUsed>=9){
							countOfhardCodeOrderUsed =0;
						}
						
						// The page length follows from the layout: c0 holds 1, c1 holds 2, c2
						// holds 3, c3 and a3 hold 4, c4 holds 6, and every other layout holds 5.
						if(nexttemp==R.layout.c0){
							len[count]=1;
						}else if(nexttemp == R.layout.c1){
							len[count]=2;
						}else if(nexttemp == R.layout.c2){
							len[count]=3;
						}else if(nexttemp == R.layout.c3||nexttemp ==R.layout.a3){
							len[count]=4;
						}else if (nexttemp == R.layout.c4){
							len[count]=6;
						}else{
							len[count]=5;
						}
					}
				
				tempid[count]= nexttemp;
				startid[count]=current;
				current = current +len[count];
				count ++;
			}
			
			return count;
		}

		@Override
		public AbstractChannelFrag onConstructChannelFragByNewsItem(int pageid) {
			return this.mActivityAdaptee.onConstructChannelFragByNewsItem(
					tempid[pageid], startid[pageid],len[pageid],
					channel.items.subList(startid[pageid],
							startid[pageid] + len[pageid]));
		}

		@Override
		public int checkChannelPageSwipe(int currentDetailFragId,
				int currentChannelFragId) {

			return currentDetailFragId < startid[currentChannelFragId] ? -1
					: (currentDetailFragId >= startid[currentChannelFragId] + len[currentChannelFragId] ? 1
							: 0);
		}
	}


}
