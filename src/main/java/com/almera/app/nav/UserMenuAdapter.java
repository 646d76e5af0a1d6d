/*
 * Builds the user dialog's expandable menu from the current login state, VIP status and dealer id,
 * then binds group and child rows. prepareData clears all groups and rebuilds them. There is
 * always a user group whose children depend on login and dealer id, a package group for logged-in
 * users, and a dealer group for logged-in users with a positive dealer id. Each child holds a
 * numeric id, a title and a drawable name that getChildView resolves at bind time. The groups
 * reflect the state read at the most recent prepareData call.
 */
package com.almera.app.nav;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.almera.app.R;
import com.almera.common.ExpandableListAdapterHelper;
import com.almera.common.ExpandableListGroup;
import com.almera.model.global.GlobalData;

public class UserMenuAdapter extends ExpandableListAdapterHelper<MainMenuItem> {
	
	private GlobalData _global;
	
	public UserMenuAdapter(Context context, GlobalData global) {
		super(context);
		
		this._global = global;
		
		// Group and child rows are inflated from these two layouts, and the setter returns the
		// adapter so the calls chain.
		this.setLayoutGroupId(R.layout.dialog_menu_group)
			.setLayoutChildId(R.layout.dialog_menu_child);
	}

	public void prepareData() {
		// Icon shared by the user and package groups: ic_person when logged out, then green for
		// VIP and red otherwise.
		String userIconName = "ic_person";
		
		if (_global.getUserInfo().getIsLogin()) {
			if (_global.getUserInfo().getIsVIP()) {
				userIconName = "ic_person_green";
			} else {
				userIconName = "ic_person_red";
			}
		}
		
		// Clear all data.
		clear();
		
		// Group ids step by hundreds (1100, 1200, 1300), and child ids extend their group's id,
		// such as 1101 to 1106 and 1111 under 1100.
		ExpandableListGroup<MainMenuItem> userGroupMenu = newGroup(1100, "ผู้ใช้งาน", userIconName);
		
		if (_global.getUserInfo().getIsLogin()) {
			// Id 1105 is the row that getChildView checks before showing the extra ic_fb badge
			// beside the display name.
			MainMenuItem menuName = new MainMenuItem(1105, _global.getUserInfo().getDisplayName(), userIconName);
			MainMenuItem settingMenu = new MainMenuItem(1106, "ตั้งค่า", "ic_setting");
			MainMenuItem logoutMenu = new MainMenuItem(1111, "ล็อกเอาท์", "ic_logout");
			
			userGroupMenu.add(menuName)
				.add(settingMenu)
				.add(logoutMenu);
		} else {
			MainMenuItem loginSocialMenu = new MainMenuItem(1104, "ล็อกอินด้วยเฟสบุ๊ค", "ic_fb");
			MainMenuItem loginMenu = new MainMenuItem(1101, "ล็อกอิน", "ic_login");
			MainMenuItem registerMenu = new MainMenuItem(1102, "สมัครสมาชิก +", "ic_user_register");
			MainMenuItem forgetpwdMenu = new MainMenuItem(1103, "ลืมรหัสผ่าน", "ic_forgotpwd");
			
			// Dealer id 0 gets all four entries, and a positive id gets only login and password
			// recovery. A negative id leaves the group with no children.
			if (_global.getUIDDealer() == 0) {
				userGroupMenu.add(loginSocialMenu)
					.add(loginMenu)
					.add(registerMenu)
					.add(forgetpwdMenu);
			} else if (_global.getUIDDealer() > 0) {
				userGroupMenu.add(loginMenu)
					.add(forgetpwdMenu);
			}
		}
		
		if (_global.getUserInfo().getIsLogin()) {
			ExpandableListGroup<MainMenuItem> packageGroupMenu = newGroup(1200, "Package", userIconName);
			MainMenuItem packageMember = new MainMenuItem(1202, "แพคเกจ ปัจจุบันของคุณ", "ic_package");
			MainMenuItem packageBuy = new MainMenuItem(1201, "ซื้อแพคเกจ", "ic_cart");
			MainMenuItem packageBuyTopUp = new MainMenuItem(1203, "เติมเงิน TrueMoney", "ic_topup");
			MainMenuItem packageTopUp = new MainMenuItem(1204, "ต่ออายุแพคเกจ", "ic_topup");
			MainMenuItem packageBuyDealer = new MainMenuItem(1205, "ข้อมูลแพคเกจ", "ic_package");
			
			// As with the user group, a negative dealer id leaves this group with no children.
			if (_global.getUIDDealer() == 0) {
				packageGroupMenu.add(packageMember)
					.add(packageBuy)
					.add(packageBuyTopUp);
			} else if (_global.getUIDDealer() > 0) {
				packageGroupMenu.add(packageBuyDealer)
					.add(packageTopUp);
			}
		}
		
		// Shown only to logged-in users with a positive dealer id, and the group holds the single
		// child 1302.
		if (_global.getUserInfo().getIsLogin() && _global.getUIDDealer() > 0) {
			ExpandableListGroup<MainMenuItem> dealerGroupMenu = newGroup(1300, "ผู้บริการ", "ic_good");
			MainMenuItem dealerContact = new MainMenuItem(1301, "ติดต่อ ผู้บริการ", "ic_call");
			MainMenuItem dealerUsePinCode = new MainMenuItem(1302, "วิธีการซื้อ PIN CODE", "ic_topup");
			
			dealerGroupMenu.add(dealerUsePinCode);
		}
	}
	
	/**
	 * View holders are stored on the row tags so recycled rows skip the lookups.
	 */
	static class GroupViewHolder {
		TextView lblMenuGroupTitle;
		ImageView imgMenuGroup;
	};
	
	static class ChildViewHolder {
		TextView lblMenuChildTitle;
		ImageView imgMenuChild;
		ImageView imgMenuChild2;
	};
	
	@Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rootView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        // Unchecked cast; it relies on every group being one built by newGroup in prepareData.
        ExpandableListGroup<MainMenuItem> menuGroup = (ExpandableListGroup<MainMenuItem>)getGroup(groupPosition);
        GroupViewHolder groupViewHolder;

        if (rootView.getTag() == null) {
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.lblMenuGroupTitle = (TextView)rootView.findViewById(R.id.lblMenuGroupTitle);
            groupViewHolder.imgMenuGroup = (ImageView)rootView.findViewById(R.id.imgMenuGroup);
            rootView.setTag(groupViewHolder);
        }
        else {
            groupViewHolder = (GroupViewHolder)rootView.getTag();
        }
        
        groupViewHolder.lblMenuGroupTitle.setText(menuGroup.getTitle());
        
        // Icons are resolved against the application context. A name with no drawable leaves the
        // previous image in place.
        Drawable icon = this.getDrawableByName(menuGroup.getIconName(), getApplicationContext());
        
        if (icon != null) {
        	groupViewHolder.imgMenuGroup.setImageDrawable(icon);
        }
        
        // Sets the row background to 191 out of 255, about 75% opaque, on every bind. The group
        // layout must therefore have a background.
        rootView.getBackground().setAlpha(191);
        
        return rootView;
    }
	
	@Override
    public View getChildView(int groupPosition, int itemPosition, boolean isLastItem, View convertView, ViewGroup parent) {	
        View rootView = super.getChildView(groupPosition, itemPosition, isLastItem, convertView, parent);
        ExpandableListGroup<MainMenuItem> menuParent = (ExpandableListGroup<MainMenuItem>)getGroup(groupPosition);
        MainMenuItem menuChild = (MainMenuItem)getChild(groupPosition, itemPosition);
        ChildViewHolder childViewHolder;
        
        if (rootView.getTag() == null) {
            childViewHolder = new ChildViewHolder();
            childViewHolder.lblMenuChildTitle = (TextView)rootView.findViewById(R.id.lblMenuChildTitle);
            childViewHolder.imgMenuChild = (ImageView)rootView.findViewById(R.id.imgMenuChild);
            childViewHolder.imgMenuChild2 = (ImageView)rootView.findViewById(R.id.imgMenuChild2);
            rootView.setTag(childViewHolder);
        }
        else {
            childViewHolder = (ChildViewHolder)rootView.getTag();
        }
        
        childViewHolder.lblMenuChildTitle.setText(menuChild.getTitle());
        // Hidden first so a recycled row shows no stale icon when this child has no icon name or
        // the name does not resolve.
        childViewHolder.imgMenuChild.setVisibility(View.GONE);
        
        String iconName = menuChild.getIconName();
        Drawable icon = null;
        
        if (iconName != null) {
        	icon = this.getDrawableByName(iconName, getApplicationContext());
	        if (icon != null) {
	        	childViewHolder.imgMenuChild.setImageDrawable(icon);
	        	childViewHolder.imgMenuChild.setVisibility(View.VISIBLE);
	        }
        }

        // Reset on every bind for the same reason. It is shown only for the display-name row 1105,
        // and only when the user's getUserFacebook() id is not the text "0".
        childViewHolder.imgMenuChild2.setVisibility(View.GONE);
        
        if (menuChild.getId() == 1105 && 
        		!_global.getUserInfo().getUserFacebook().getId().equals("0")) {
        	icon = this.getDrawableByName("ic_fb", getApplicationContext());
        	childViewHolder.imgMenuChild2.setImageDrawable(icon);
        	childViewHolder.imgMenuChild2.setVisibility(View.VISIBLE);
        }
        
        return rootView;
    }
}
