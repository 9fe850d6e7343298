/*
 * Hosts the bottom tab bar and swaps six tab fragments inside one container, choosing which tabs
 * appear from the stored owner type: 1 gets the teacher tabs, any other value gets the student
 * tabs. onCreate reads the "userInfo" preferences, sets the push alias and tags, and builds every
 * fragment through createFragment. After that, each tab change goes through myOwnCheckedChanged,
 * which calls hideFragments and then shows one fragment and switches the fragment timers. The
 * static setTeacher and setStudent change which tabs are visible and set changeFlag, so the next
 * tab change rebuilds every fragment except the mine one. The activity also tracks its foreground
 * state and needs two back presses to exit.
 */
package com.evdevan.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;

import com.evdevan.fragment.ConferFragment;
import com.evdevan.fragment.HomeFragment;
import com.evdevan.fragment.JobFragment;
import com.evdevan.fragment.MineFragment;
import com.evdevan.fragment.PaperFragment;
import com.evdevan.fragment.StudyFragment;
import com.evdevan.utils.JPushManager;
import com.evdevan.view.ToastView;

import java.util.HashSet;
import java.util.List;

public class MainActivity extends FragmentActivity{
    /**
     * Static, so it can be reached without this instance; onCreate points it at the views of the
     * most recently created activity.
     */
    public static RadioGroup main_tab_RadioGroup;
    /**
     * These static buttons are what setTeacher and setStudent change, so those methods need
     * onCreate to have run first.
     */
    private static RadioButton radio_home;
	private static RadioButton radio_confer;
	private static RadioButton radio_study;
	private static RadioButton radio_job;
	private static RadioButton radio_paper;
	private static RadioButton radio_mine;

    FragmentManager manager;
    
    /**
     * All six start as the owner type read in onCreate.
     */
    public int ownerType_radio_home;
    public int ownerType_radio_confer;
    public int ownerType_radio_study;
    public int ownerType_radio_job;
    public int ownerType_radio_paper;
    public int ownerType_radio_mine;
    
    /**
     * Null until createFragment runs; hideFragments replaces all of these except mineFragment with
     * new instances after a role switch.
     */
    HomeFragment homeFragment = null;
    ConferFragment conferFragment = null;
    StudyFragment studyFragment = null;
    JobFragment jobFragment = null;
    PaperFragment paperFragment = null;
    MineFragment mineFragment = null;

    /**
     * 1 selects the teacher layout; any other value, including the default 0, selects the student
     * layout.
     */
    private int ownertype; 
    private SharedPreferences shared;
    public static MainActivity instance = null;
    
    private MessageReceiver mMessageReceiver;
    /**
     * The receiver filters on this action, and KEY_MESSAGE and KEY_TITLE name the extras it reads.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.evdevan.activity.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isForeground = false;
    
    /**
     * The steps must run in this order: the tab visibility has to be set before createFragment,
     * because createFragment picks the shown fragment from that visibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        
        // This preferences file holds the id, ownertype, jpushalias and headpic values, plus the
        // launch flag checked below.
        shared= getSharedPreferences("userInfo",Context.MODE_PRIVATE);
        ownertype=shared.getInt("ownertype", 0);
        JPushManager.getInstance().setAlias(shared.getString("jpushalias", ""));
        
        // The flag is committed before the login check, so this block runs at most once for this
        // key.
        if (!shared.getBoolean("applaunched_1_2_0", false) ) { //第一次启动事件                              	
        	SharedPreferences.Editor editor=shared.edit();
        	editor.putBoolean("applaunched_1_2_0", true);
        	editor.commit();
        	// A stored user id with no push alias forces a new login. For example, id 42 with
        	// alias "" resets id to 0, clears headpic and opens LoginNewActivity.
        	if( shared.getString("jpushalias", "").equals("")&&shared.getInt("id", 0)!=0) { //whether it was logged just before new version, version not put jpush
        		editor.putInt("id", 0); editor.putString("headpic", ""); 
              	editor.commit();
    			Intent intent=new Intent(this,LoginNewActivity.class);
    			startActivity(intent);
        	}  
        }
        
        // Exactly one tag is set: "nothing" when id is 0, otherwise "teacher" for owner type 1 and
        // "student" for anything else.
        HashSet<String> tagSet = new HashSet<String>();
    	if(shared.getInt("id",0)==0) //未注册的设备不推送
    		tagSet.add("nothing");
    	else
    		tagSet.add(ownertype==1?"teacher":"student"); //已注册的才添加标签
    	JPushManager.getInstance().setTags(tagSet);
		
        ownerType_radio_home=ownertype;
        ownerType_radio_confer=ownertype;
        ownerType_radio_study=ownertype;
        ownerType_radio_job=ownertype;
        ownerType_radio_paper=ownertype;
        ownerType_radio_mine=ownertype;
       
        main_tab_RadioGroup=(RadioGroup)findViewById(R.id.main_tab_RadioGroup);
        // The check is made before the listener is attached at the listener setup below, so it
        // does not trigger myOwnCheckedChanged.
        main_tab_RadioGroup.check(R.id.radio_home);
        radio_home=(RadioButton)findViewById(R.id.radio_home);
        radio_confer=(RadioButton)findViewById(R.id.radio_confer);
        radio_study=(RadioButton)findViewById(R.id.radio_study);
        radio_job=(RadioButton)findViewById(R.id.radio_job);
        radio_paper=(RadioButton)findViewById(R.id.radio_paper);
        radio_mine=(RadioButton)findViewById(R.id.radio_mine);
    
        // A teacher sees four tabs (home, confer, paper, mine); any other owner type sees five
        // (home, paper, mine, study, job).
        if(ownertype==1){
        	//显示首页，会议，论文，我的
        	radio_home.setVisibility(View.VISIBLE);
        	radio_confer.setVisibility(View.VISIBLE);
        	radio_paper.setVisibility(View.VISIBLE);
        	radio_mine.setVisibility(View.VISIBLE);
        	//隐藏研习，任务
        	radio_study.setVisibility(View.GONE);
        	radio_job.setVisibility(View.GONE);
        }else{
        	//显示首页，论文，我的，研习，任务
        	radio_home.setVisibility(View.VISIBLE);
        	radio_confer.setVisibility(View.GONE);
        	radio_paper.setVisibility(View.VISIBLE);
        	radio_mine.setVisibility(View.VISIBLE);
        	radio_study.setVisibility(View.VISIBLE);
        	radio_job.setVisibility(View.VISIBLE);
        }

        // The manager must be set before createFragment, which builds its transaction from it.
        manager=this.getSupportFragmentManager();
        createFragment();
        
        // Every tab change after setup goes through myOwnCheckedChanged.
        main_tab_RadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				myOwnCheckedChanged(group, checkedId);          //判断当前选中的是哪一个选项卡
			}
        });
        
        // The receiver registered here is unregistered in onDestroy.
        registerMessageReceiver(); 
    }
    
    /**
     * Builds a single transaction that drops any fragments the manager already holds, adds all six
     * tab fragments to container_tab, and shows one of them according to the current tab
     * visibility.
     */
    private void createFragment(){
    	FragmentTransaction transaction=manager.beginTransaction(); 
    	
    	// Fragments the manager still holds, such as ones restored after the activity is
    	// recreated, are removed in the same transaction, so only the new instances stay in
    	// container_tab.
    	List<Fragment> list=getSupportFragmentManager().getFragments();
    	if (list == null)
	    {
    		Log.v("tabdebug", "Get no Fragments");
	    }
    	else{	    
		    Log.v("tabdebug", "Get "+list.size()+" Fragments");
		    for (int i = 0; i < list.size(); i++) {
		    	Log.v("tabdebug", "remove Fragments +++"+list.get(i));
		    	transaction.remove(list.get(i));
		    }
    	}
	    
    	// On a new activity all six fields are null, so all six fragments are created and added.
    	if(homeFragment==null){    		
    		Log.v("tabdebug", "CreateFragment HomeFragment");
	        homeFragment=new HomeFragment();
	        transaction.add(R.id.container_tab, homeFragment);
    	}
    	if(conferFragment==null){
    		conferFragment=new ConferFragment();
	        transaction.add(R.id.container_tab, conferFragment);
	        Log.v("tabdebug", "CreateFragment conferFragment");
    	}
    	if(studyFragment==null){
    		studyFragment=new StudyFragment();
	        transaction.add(R.id.container_tab, studyFragment);
	        Log.v("tabdebug", "CreateFragment studyFragment");
    	}
    	if(jobFragment==null){
    		jobFragment=new JobFragment();
	        transaction.add(R.id.container_tab, jobFragment);
	        Log.v("tabdebug", "CreateFragment jobFragment");
    	}
    	if(paperFragment==null){
    		paperFragment=new PaperFragment();
	        transaction.add(R.id.container_tab, paperFragment);
	        Log.v("tabdebug", "CreateFragment paperFragment");
    	}
    	if(mineFragment==null){
    		mineFragment=new MineFragment();
	        transaction.add(R.id.container_tab, mineFragment);
	        Log.v("tabdebug", "CreateFragment mineFragment");
    	}
        
	       // The fragment of the first visible tab, in the order checked, is shown. Right after
	       // onCreate the home tab is always visible, so home is shown. The last branch restores
	       // the tab layout if no tab is visible.
	       if(ownertype==1){
	           //教师
	           if(radio_home.getVisibility()==View.VISIBLE){
	           	transaction.show(homeFragment);
	       		transaction.hide(conferFragment);
	       		transaction.hide(paperFragment);
	       		transaction.hide(mineFragment);
	           }else if(radio_confer.getVisibility()==View.VISIBLE){
	        	   transaction.hide(homeFragment);
	           	transaction.show(conferFragment);
	           	transaction.hide(paperFragment);
	           	transaction.hide(mineFragment);
	           }else if(radio_paper.getVisibility()==View.VISIBLE){
	        	   transaction.hide(homeFragment);
	           	transaction.hide(conferFragment);
	           	transaction.show(paperFragment);
	           	transaction.hide(mineFragment);
	           }else if(radio_mine.getVisibility()==View.VISIBLE){
	        	    transaction.hide(homeFragment);
	           	transaction.hide(conferFragment);
	           	transaction.hide(paperFragment);
	           	transaction.show(mineFragment);
	           }else{
	        	    transaction.show(homeFragment);
	           	transaction.hide(conferFragment);
	           	transaction.hide(paperFragment);
	           	transaction.hide(mineFragment);
	           	 radio_home.setVisibility(View.VISIBLE);
	        	 radio_confer.setVisibility(View.VISIBLE);
	         	 radio_paper.setVisibility(View.VISIBLE);
	         	 radio_mine.setVisibility(View.VISIBLE);

	        	 radio_study.setVisibility(View.GONE);
	        	 radio_job.setVisibility(View.GONE);
	           }
	           
	           // Study and job are hidden on every teacher path.
	           transaction.hide(studyFragment);
	           transaction.hide(jobFragment);
	       }else{
	           //学生
	           if(radio_home.getVisibility()==View.VISIBLE){
	           	transaction.show(homeFragment);
	       		transaction.hide(studyFragment);
	       		transaction.hide(jobFragment);
	       		transaction.hide(paperFragment);
	       		transaction.hide(mineFragment);
	           }else if(radio_study.getVisibility()==View.VISIBLE){
	        	   transaction.hide(homeFragment);
	           	transaction.show(studyFragment);
	           	transaction.hide(jobFragment);
	           	transaction.hide(paperFragment);
	           	transaction.hide(mineFragment);
	           }else if(radio_job.getVisibility()==View.VISIBLE){
	           	transaction.hide(homeFragment);
	           	transaction.hide(studyFragment);
	           	transaction.show(jobFragment);
	           	transaction.hide(paperFragment);
	           	transaction.hide(mineFragment);
	           }else if(radio_paper.getVisibility()==View.VISIBLE){
	           	transaction.hide(homeFragment);
	           	transaction.hide(studyFragment);
	           	transaction.hide(jobFragment);
	           	transaction.show(paperFragment);
	           	transaction.hide(mineFragment);
	           }else if(radio_mine.getVisibility()==View.VISIBLE){
	           	transaction.hide(homeFragment);
	           	transaction.hide(studyFragment);
	           	transaction.hide(jobFragment);
	           	transaction.hide(paperFragment);
	           	transaction.show(mineFragment);
	           }else {
	        	   transaction.show(homeFragment);
		       	   transaction.hide(studyFragment);
		       	   transaction.hide(jobFragment);
		       	   transaction.hide(paperFragment);
		       	   transaction.hide(mineFragment);
		       	   radio_home.setVisibility(View.VISIBLE);
		       	   radio_confer.setVisibility(View.GONE);
		       	   radio_paper.setVisibility(View.VISIBLE);
		       	   radio_mine.setVisibility(View.VISIBLE);
		       	   radio_study.setVisibility(View.VISIBLE);
		       	   radio_job.setVisibility(View.VISIBLE);
	           }
	           
	           // Confer is hidden on every student path.
	           transaction.hide(conferFragment);
	       }
	       
    	// commit only schedules the transaction; it runs later on the main thread.
    	transaction.commit();
    }

    /**
     * Applies the teacher tab layout, and sets changeFlag to 1 so that the next tab change
     * rebuilds the fragments.
     */
    public static void setTeacher(){
    	//显示首页，会议，论文，我的
    	radio_home.setVisibility(View.VISIBLE);
    	radio_confer.setVisibility(View.VISIBLE);
    	radio_paper.setVisibility(View.VISIBLE);
    	radio_mine.setVisibility(View.VISIBLE);
    	//隐藏研习，任务
    	radio_study.setVisibility(View.GONE);
    	radio_job.setVisibility(View.GONE);
    	changeFlag=1;
    }
    
    /**
     * Applies the student tab layout, and sets changeFlag to 2 so that the next tab change
     * rebuilds the fragments.
     */
    public static void setStudent(){
    	//显示首页，论文，我的，研习，任务
    	radio_home.setVisibility(View.VISIBLE);
    	radio_confer.setVisibility(View.GONE);
    	radio_paper.setVisibility(View.VISIBLE);
    	radio_mine.setVisibility(View.VISIBLE);
    	radio_study.setVisibility(View.VISIBLE);
    	radio_job.setVisibility(View.VISIBLE);
    	changeFlag=2;
    }
    
    /**
     * Hides all fragments and then shows the one for checkedId, all in one transaction.
     */
    public void myOwnCheckedChanged(RadioGroup group, int checkedId){
	    	FragmentTransaction transaction=manager.beginTransaction();
	        // This must come first: after a role switch it replaces the fragment fields, so the
	        // show below targets the new instances.
	        hideFragments(transaction);
		   		
	    	shared= getSharedPreferences("userInfo",Context.MODE_PRIVATE);
	        ownertype=shared.getInt("ownertype", 0);
	        
	        switch (checkedId){//改变fragment显示和隐藏，最后不要忘记提交
	           	case R.id.radio_home:
	                // Among home, confer, study and job, only the shown tab gets timerCtrl(true).
	                // The paper and mine tabs turn all four timers off.
	                transaction.show(homeFragment);
	                if(conferFragment!=null)conferFragment.timerCtrl(false);
	                if(jobFragment!=null)jobFragment.timerCtrl(false);
	                if(studyFragment!=null)studyFragment.timerCtrl(false);
	                homeFragment.timerCtrl(true);
	           		break;
				case R.id.radio_confer: 
					transaction.show(conferFragment);
					if(homeFragment!=null)homeFragment.timerCtrl(false);
					if(jobFragment!=null)jobFragment.timerCtrl(false);
					if(studyFragment!=null)studyFragment.timerCtrl(false);
					conferFragment.timerCtrl(true);
					break;
					
				case R.id.radio_study: 
	                transaction.show(studyFragment);
	                if(homeFragment!=null)homeFragment.timerCtrl(false);
	                if(jobFragment!=null)jobFragment.timerCtrl(false);
	                if(conferFragment!=null)conferFragment.timerCtrl(false);
	                studyFragment.timerCtrl(true);
	           		break;
	           		
				case R.id.radio_job:
					transaction.show(jobFragment);
					if(homeFragment!=null)homeFragment.timerCtrl(false);
					if(studyFragment!=null)studyFragment.timerCtrl(false);
					if(conferFragment!=null)conferFragment.timerCtrl(false);
					jobFragment.timerCtrl(true);
					break;
					
				case R.id.radio_paper:
					transaction.show(paperFragment);
					if(homeFragment!=null)homeFragment.timerCtrl(false);
					if(studyFragment!=null)studyFragment.timerCtrl(false);
					if(conferFragment!=null)conferFragment.timerCtrl(false);
					if(jobFragment!=null)jobFragment.timerCtrl(false);
	                break;
					
				case R.id.radio_mine: 
					transaction.show(mineFragment);
					if(homeFragment!=null)homeFragment.timerCtrl(false);
					if(studyFragment!=null)studyFragment.timerCtrl(false);
					if(conferFragment!=null)conferFragment.timerCtrl(false);
					if(jobFragment!=null)jobFragment.timerCtrl(false);
					((RadioButton)findViewById(R.id.radio_mine)).setChecked(true);    
				    break;
				    
				// An unknown id commits with every fragment hidden, because hideFragments already
				// hid them.
				default: break;	//其他不处理
	        }

	        // The commit covers both the possible rebuild and the show.
	        transaction.commit();
    }  

    /**
     * Static and shared across instances: the static setters set it, and hideFragments consumes it
     * and resets it to 0.
     */
    private static int changeFlag=0;   //0：身份未变；1：切换为教师；2：切换为学生
    /**
     * Puts the fragment rebuild (when a role switch is pending) and the hiding into the caller's
     * transaction. The caller must commit the transaction.
     */
    private void hideFragments(FragmentTransaction transaction){ 
    	//身份切换后重建除“我的”以外的各标签页
    	if(changeFlag!=0){
    		transaction.remove(homeFragment);
    		transaction.remove(conferFragment);
    		transaction.remove(studyFragment);
    		transaction.remove(jobFragment);
    		transaction.remove(paperFragment);
    		homeFragment=null;
    		conferFragment=null;
    		studyFragment=null;
    		jobFragment=null;
    		paperFragment=null;
    		homeFragment=new HomeFragment();
    		conferFragment=new ConferFragment();
    		studyFragment=new StudyFragment();
    		jobFragment=new JobFragment();
    		paperFragment=new PaperFragment();
    		transaction.add(R.id.container_tab, homeFragment);
    		transaction.add(R.id.container_tab, conferFragment);
    		transaction.add(R.id.container_tab, studyFragment);
    		transaction.add(R.id.container_tab, jobFragment);
    		transaction.add(R.id.container_tab, paperFragment);
    		changeFlag=0;
    	}
    	
    	// Null checks let this also run before createFragment has filled the fields.
    	if(homeFragment!=null)
        	transaction.hide(homeFragment);
        if(conferFragment!=null)
        	transaction.hide(conferFragment);
        if(studyFragment!=null)
        	transaction.hide(studyFragment); 
        if(jobFragment!=null)
        	transaction.hide(jobFragment); 
        if(paperFragment!=null)
        	transaction.hide(paperFragment);
        if(mineFragment!=null)
        	transaction.hide(mineFragment);
    }
    

	/**
	 * Clears isExit when the delayed message from onKeyDown arrives, 3000 ms after the first back
	 * press.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit=false;
		};  
	};
	private boolean isExit=false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		
		// A second back press within 3000 ms finishes the activity; the first one only shows a
		// toast. Every other key goes to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			// The first press returns true, which consumes the key so the activity stays open.
			if(isExit==false){
				isExit=true;
				String againExit = getBaseContext().getResources().getString(R.string.again_exit);
				ToastView toast = new ToastView(getApplicationContext(),againExit);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();  
				// For example, with the first press at 0 ms, a second press at 2000 ms exits. A
				// press at 3500 ms comes after the reset, so it only shows the toast again.
				handler.sendEmptyMessageDelayed(0, 3000);
				return true;
			}else{
				// finish comes before ToastView.cancel, so the toast shown by the first press is
				// dismissed as the activity closes.
				finish();
				ToastView.cancel();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//-----------------------极光相关-------------------------------
	public class MessageReceiver extends BroadcastReceiver {
		/**
		 * Only intents with MESSAGE_RECEIVED_ACTION are handled; the message and title extras are
		 * read into locals.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
					String messge = intent.getStringExtra(KEY_MESSAGE); 
					String title = intent.getStringExtra(KEY_TITLE);
				}
		}
	}
	
	@Override
	protected void onResume() {
		// This static flag is true only while the activity is resumed.
		isForeground =true;
		// This is paired with JPushInterface.onPause in onPause.
		JPushInterface.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isForeground =false;
		JPushInterface.onPause(this);
		super.onPause();
	}
	
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter(); 
		// The high priority orders this receiver ahead of lower-priority receivers for ordered
		// broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver registered in onCreate through registerMessageReceiver.
		unregisterReceiver(mMessageReceiver);
	}
}
