/*
 * Shows the end user agreement and lets the user go on to the main dashboard only after ticking
 * the accept check box. onCreate binds the views and styles the accept button with colors
 * inherited from BaseActivity. It then fills the title and body text views with fixed strings and
 * makes web and email addresses in the body clickable. Tapping the terms label ticks the box.
 * Tapping the accept button either opens MainDashBoardActivity and closes this screen, or shows a
 * toast asking the user to accept, depending on the check box state at the moment of the tap.
 */
package com.peldevo.shield.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peldevo.shield.R;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.ToastUtils;

/**
 * getTextColor and getBackgroundColor come from BaseActivity and are read once, during onCreate.
 * Nothing in this class restyles the button afterwards, so a different color only shows once the
 * activity is created again.
 */
public class TermsConditionActivity extends BaseActivity {

	/**
	 * Package-private view references, each null until onCreate binds it with findViewById. The
	 * two click listeners reach the views through these fields rather than through local copies.
	 */
	TextView textTerms_TitleText;
	TextView txtTerms;
	Button btnIAccept;
	TextView lbltermCond;
	CheckBox mIAccept;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires the superclass onCreate to run; an activity that skips it is rejected
		// by the framework with an exception.
		super.onCreate(savedInstanceState);

		// The layout has to be inflated before any findViewById call. Otherwise every lookup below
		// returns null and the first method call on a view throws NullPointerException.
		setContentView(R.layout.activity_terms);
		textTerms_TitleText = (TextView) findViewById(R.id.textTerms_TitleText);
		lbltermCond = (TextView) findViewById(R.id.lbltermCond);
		// This listener uses mIAccept, which is only assigned further down in onCreate. That works
		// because the field is read when the label is clicked, and no click can arrive before
		// onCreate has returned.
		lbltermCond.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The label only ever sets the box to checked, so tapping it again leaves the
					// box checked. To clear acceptance the user has to tap the check box itself.
					mIAccept.setChecked(true);
				}
			});
		txtTerms = (TextView) findViewById(R.id.textTerms);
		// The accept control is a Button, bound by the id imgIAccept. Its text color and its
		// rounded background are both taken from BaseActivity colors so the button follows the
		// app's color scheme.
		btnIAccept =  (Button) findViewById(R.id.imgIAccept);
		btnIAccept.setTextColor(getTextColor());
		
		// View.setBackground exists only from API 16 (JELLY_BEAN). Older releases have to use the
		// deprecated setBackgroundDrawable, which applies the drawable the same way. Calling
		// setBackground alone would fail on those devices because the method is absent from their
		// framework.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			btnIAccept.setBackgroundDrawable(CommonUtils.getCustomRoundShapeDrawable(getBackgroundColor()));
		} else {
			btnIAccept.setBackground(CommonUtils.getCustomRoundShapeDrawable(getBackgroundColor()));
		}
		
		// The check box must be bound before the user can interact with the screen. Both listeners
		// call isChecked or setChecked on this field.
		mIAccept = (CheckBox) findViewById(R.id.terms_Condition_checkbox);
		btnIAccept.setTextColor(getTextColor());
		
		// The title view gets a fixed last-modified line rather than a resource string. It has to
		// be edited by hand whenever the agreement text below changes, or the two will disagree.
		textTerms_TitleText.setText("Last modified: September 21, 2013");

		// The whole agreement is one hard-coded string built by concatenation, with a leading
		// newline that leaves a blank line at the top of the view. Web and email addresses written
		// into it as plain text become tappable through the Linkify call that follows. New
		// addresses therefore need no markup, but they are only linked if Linkify's patterns
		// recognise them.
		txtTerms.setText("\nEnd User Agreement for ExampleGuard's Emergency Response System for Personal Safety\n\n"
						+ "This End User License Agreement (this \"Agreement\") is between ExampleGuard, LLC (\"provider\") and the person or entity (the \"User\") that uses the ExampleGuard emergency response software. By using the Technology or clicking the \"I AGREE\" button, Users acknowledge that they have read this Agreement, understands it, and agrees to be bound by it. If you do not agree to all of the terms set forth in this agreement you are not authorized to use the technology and should exit from the application immediately.\n\n\n"
							+ "1. Use of the Service.\n\n"
							+ "Our Service contains a mobile safety application \"app\" and a cloud based website service for public safety officials and app users. The Service enables app users to signal for help at the touch of a button, take photos and videos of crime tips and report them, set a safety check and more.\n\n"
							+ "ExampleGuard grants User a personal, non-exclusive, non-commercial, non-transferable license to download, install and use the Service on any mobile device that User owns or have rights to use with such download and use only in accordance with these Terms and Conditions, which may be modified at any time at the sole discretion of ExampleGuard without any obligation to provide Users with notice. User's access and license may be subject to an agreement between ExampleGuard and User's Organization, and User agrees to be subject to all license and other requirements under User's Organizational Agreement.\n\n"
							+ "NOT A REPLACEMENT FOR 911 EMERGENCY SERVICES\n\n"
							+ "The Service is not a replacement for 911. Even if User's mobile device and the Technology has cellular service, there are still many variable that ExampleGuard has no control over and we do not and cannot guarantee that data will be transmitted promptly. If you are in immediate danger or are the victim of a crime, you should call 911 or the appropriate law enforcement personnel and not rely on the ExampleGuard services.\n\n"
							+ "2. Ownership. Except for your personal information, the Service and all materials therein, including, without limitation, software, text photos, graphics, logos, intellectual property, audio and video are the exclusive property of ExampleGuard LLC and its licensors (If any). Users agree not to sell, license, rent, modify, distribute, copy, reproduce, transmit, publicly display, adapt, publish, edit or create derivative works from any ExampleGuard Content. Use of the ExampleGuard system for any purpose not expressly permitted by this Agreement is strictly prohibited.\n\n"
							+ "Users may choose, or ExampleGuard may periodically ask Users to submit ideas and comments about the Service, including, without limitation, how to improve the service By submitting any idea, User agrees that your disclosure is without restriction, gratuitous and will not place ExampleGuard under any obligation. If you provide ExampleGuard with any ideas whether orally, in writing, or in any other way, you grant ExampleGuard a non-exclusive, worldwide, royalty-free, sub-licensable and non-revocable license to develop, make, have made, reproduce, modify, make derivative works of, sell, and offer to seel ideas as part of ExampleGuards Services. Company is free to use the idea without any additional compensation to you, and/or to disclose the idea on a non-confidential basis to anyone. You further acknowledge that, by acceptance of your submission ExampleGuard does not waive any rights to use similar or related ideas previously known to Company, or developed by its employees, or obtained from sources other than you.\n\n"
							+ "3. Restrictions. User may not use the Technology for any purpose other than as set forth in this Agreement. User may not copy, use, transfer or modify the Technology to any third party, in whole or in part, except as expressly provided in this Agreement. User may not disassemble, translate, or reverse engineer the Technology or any code of the Technology, or otherwise attempt to access the Technologies source code, or authorize any third-party to do any of the foregoing. The license granted hereunder is personal to the User, and any attempt by the User to transfer any of the rights, duties or obligations hereunder shall terminate this Agreement and be void. The User may not loan, rent, lease or resell the Technology in any part, in any way. rent, lease, loan, resell, or distribute the Technology or any part thereof in any way.\n\n"
							+ "4. Eligibility. The service is available only to individuals who are at least 14 years old and have otherwise achieved the age of adulthood in the applicable jurisdiction so as to be able to legally enter into this agreement. You represent and warrant that if you are an individual, you are of legal age to form a binding contract, and that all registration and other information you submit or provide to ExampleGuard is accurate and truthful. ExampleGuard may, at its sole discretion, refuse to offer the Service to any person or entity. This provision is void where prohibited by law and the right to access the service is revoked in such jurisdictions. ExampleGuard may change its eligibility criteria at any time.\n\n"
							+ "5. Privacy.  "
							+ "ExampleGuard understands that private information is very important to Users. "
							+ "We take your privacy very seriously. You can read out full privacy policy at "
							+ "www.exampleguard.example/PrivacyPolicy. By visiting of using ExampleGuards website or "
							+ "Services, or by agreeing to the terms of this Agreement, You agree to the terms "
							+ "and conditions of the ExampleGuard Privacy Policy. By using the Technology, User "
							+ "explicitly consent to ExampleGuard and its affiliate organizations use of any "
							+ "personally identifiable information about User collected by that User provides, "
							+ "in accordance with the Family Educational Rights and Privacy Act.\n\n"
							+ "6. Third-Party Links. The Service may contain links to third-party websites, advertisers, services, special offers, or other events or activities that are not owned or controlled by ExampleGuard. ExampleGuard does not endorse or assume any responsibility for such third-party sites, materials, products or services. If you access a third party website from the Service, you do so at your own risk, and you understand that this Agreement and ExampleGuards Privacy Policy do not apply to your use of such sites. You expressly relieve ExampleGuard from any and all liability arising from your use of any third-party website, service, or content.\n\n"
							+ "7. DISCLAIMER OF WARRANTIES; EXCLUSION OF WARRANTY. "
							+ "THE SERVICE IS PROVIDED ON AN \"AS IS\" AND \"AS AVAILABLE\" BASIS. USE OF THE SERVICE IS AT YOUR OWN RISK. TO THE MAXIMUM EXTENT PERMITTED BY APPLICABLE LAW, THE SERVICE IS PROVIDED WITHOUT WARRANTIES OF ANY KIND, WHETHER EXPRESS OR IMPLIED, INCLUDING, BUT NOT LIMITED TO, IMPLIED WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, OR NON-INFRINGEMENT. USER ACKNOWLEDGES AND AGREES THAT USE OF THE SERVICE IS AT USER'S SOLE RISK AND THAT THE ENTIRE RISK AS TO SATISFACTORY QUALITY, ACCURACY AND PERFORMANCE, IS WITH USER. "
							+ "USER ACKNOWLEDGES THAT USE OF THE TECHNOLOGY IS NOT A SUBSTITUTE FOR USER'S GOOD JUDGMENT AND THAT USER ASSUMES ANY AND ALL RISK ARISING FROM OR RELATED TO ANY SITUATION, EVENTS OR LOCATIONS IN WHICH USER PLACES HIMSELF/HERSELF WHEN USING OR ACCESSING THE SERVICE. "
							+ "TO THE MAXIMUM EXTENT PERMITTED BY APPLICABLE LAW, EXAMPLEGUARD HEREBY DISCLAIMS ALL WARRANTIES AND CONDITIONS WITH RESPECT TO TECHNOLOGY AND SERVICES, WHETHER EXPRESS, IMPLIED OR STATUTORY WARRANTIES OR REPRESENTATIONS OF ANY KIND. "
							+ "USER UNDERSTANDS AND AGREES THAT THERE IS NO GUARANTEE THAT THE EXAMPLEGUARD TECHNOLOGY WILL FUNCTION AS INTENDED, THAT ALL THE FUNCTIONALITY OR ANY FUNCTIONALITY WILL BE OPERATIONAL AT ALL TIMES. . "
							+ "EXAMPLEGUARD MAKES NO REPRESENTATIONS OR WARRANTIES THAT THE TECHNOLOGY WILL ALWAYS OR EVER BE OPERATIONALLY AVAILABLE, AND USER ACKNOWLEDGES SUCH. USER RECOGNISES THAT THERE ARE NUMEROUS FACTORS OUTSIDE OF EXAMPLEGUARD CONTROL, INCLUDING BUT NOT LIMITED TO GPS ACCURACY, CELLULAR SIGNAL STRENGTH, CONDITION OF A WIRELESS DEVICE, MOBILE PROVIDER, DEVICE OPPERATING SYSTEM AND POWER OUTTAGES. "
							+ "EXAMPLEGUARD MAKES NO REPRESENTATIONS OR WARRANTIES AS TO THE ACCURACY OR VALIDITY OF ANY SERVICES, WILL BE FREE FROM INTERRUPTIONS, ERRORS OR BUGS, OR HARMFUL OR DANGEROUS CODE. EXAMPLEGUARD MAKES NO REPRESENTATIONS OR WARRANTIES OF ANY KIND WHATSOEVER AND DISCLAIMS ALL SUCH WARRANTIES, INCLUDING EXPRESS, IMPLIED OR STATUTORY, INCLUDING, WITHOUT LIMITATION, ANY WARRANTIES OF MERCHANTABILITY OR FITNESS FOR ANY PARTICULAR PURPOSE OR NON-INFRINGEMENT OF INTELLECTUAL PROPERTY RIGHTS RELATING TO THE TECHNOLOGY.\n\n"
							+ "8. LIMITATION OF LIABILITY. "
							+ "EXAMPLEGUARD ACCEPTS NO LIABILITY OF ANY KIND FOR THE CONSEQUENCES OF USING THE TECHNOLOGY OR THE FAILURE OF THE TECHNOLOGY TO PRODUCE ANY INTENDED BENEFIT."
							+ "EXCEPT AS SPECIFICALLY PROVIDED HEREIN AND TO EXTENT ALLOWABLE UNDER THE LAW, USER AGREES TO WAIVE AND NEITHER EXAMPLEGUARD NOR USER'S ORGANIZATION, "
							+ "EXAMPLEGUARD AFFILIATES, AGENTS OR RESELLERS SHALL BE LIABLE FOR ANY CLAIM, DEMAND, ACTION, COSTS, EXPENSE OR DAMAGES ARISING FROM OR RELATING TO THE USER'S USE OF OR ACCESS TO THE SERVICE AND ANY PERSONAL INJURY OR PROPERTY DAMAGE SUFFERED BY USER WHILE USING THE TECHNOLOGY. "
							+ "EXAMPLEGUARD ACCEPTS NO LIABILITY OF ANY KIND FOR THE CONSEQUENCES OF USING THE TECHNOLOGY OR THE FAILURE OF THE TECHNOLOGY TO PRODUCE ANY INTENDED BENEFIT. "
							+ "EXAMPLEGUARD'S TOTAL LIABILITY TO USER UNDER THIS AGREEMENT SHALL BE LIMITED TO THE $100.\n\n"
						 + "9. Indemnification. User agrees to indemnify and hold ExampleGuard, its officers, directors, employees, affiliates, subsidiaries, successors, assigns, directors, officers, agents, service providers, suppliers, employees, and representatives harmless from any and all claims, losses, demands, fines penalties, costs, and expenses including reasonable attorney fees and court costs, made by any third party due to or arising out of, or User's violation of any rights of another made by or on behalf of User or any third party in connection with or arising out of your download, access, and/or use of the Technology, including any content or services provided therein, any information transmitted during User's use of the Technology, User's violation of any term or condition of the Terms of Use, User's breach of any of the representations and warranties herein, and your violation of applicable laws or any rights of another person or entity.\n\n"
						 + "10. Termination. This Agreement may be terminated immediately if User breaches any term of this Agreement. ExampleGuard may terminate this Agreement at any time or restrict or prevent User from accessing or using the Technology at any time, for any reason or no reason at all, without providing any notice whatsoever to User. EXAMPLEGUARD may also terminate the Agreement and License in the event that the Agreement with User's Organization is terminated. User may terminate this Agreement at any time by notifying ExampleGuard in writing. Upon termination of this Agreement, the license granted herein to User and User's access to the Technology shall immediately cease and User shall immediately cease all use of the Technology and remove all copies of the Technology and any related code from all electronic devices.\n\n"
				+ "11. Compliance with Laws and Terms of Use. "
				+ "When using the Technology, User shall comply with all laws, rules, regulations and policies "
				+ "applicable to User, ExampleGuard and/or the Technology, including, without limit, all "
				+ "rules and policies of any educational institution, the Family Educational Rights and "
				+ "Privacy Act (\"FERPA\") and ExampleGuards Terms of Use.\n\n"
				+ "12. Governing Law. "
				+ "You agree that the Service shall be deemed solely based in Ohio; and the Service "
				+ "shall be deemed a passive one that does not give rise to personal jurisdiction "
				+ "over ExampleGuard, either specific or general, in jurisdictions other than Ohio. "
				+ "This Agreement shall be governed by the internal substantive laws of the State "
				+ "of Ohio, without respect to its conflict of laws principles. You agree to submit "
				+ "to the personal jurisdiction of the federal and state courts located in Ohio "
				+ "for any actions for which we retain the right to seek injunctive or other equitable "
				+ "relief in a court of competent jurisdiction to prevent the actual or threatened "
				+ "infringement, misappropriation or violation of a our copyrights, trademarks, "
				+ "trade secrets, patents, or other intellectual property or proprietary "
				+ "rights, as set forth in the Arbitration provision below.\n\n"
				+ "13. Arbitration. "
				+ "For any dispute with ExampleGuard, you agree to first contact us at "
				+ "legal@exampleguard.example and attempt to resolve the dispute with us informally. "
				+ "In the event that ExampleGuard is not able to resolve a dispute, both "
				+ "parties agree to resolve any claim, controversy or dispute (not including ExampleGuards claims for injunctive relief) in connection to this agreement using "
				+ "binding arbitration by the American Arbitration Association (\"AAA\") "
				+ "under the Commercial Arbitration Rules and Supplementary Procedures for "
				+ "Consumer Related Disputes then in effect for the AAA, except as provided herein. "
				+ "The arbitration will be conducted in Cleveland, Ohio unless you and ExampleGuard "
				+ "agree otherwise. Each party will be responsible for paying any AAA filing, "
				+ "administrative and arbitrator fees in accordance with AAA rules. "
				+ "The award rendered by the arbitrator shall include costs of arbitration, "
				+ "reasonable attorneys' fees and reasonable costs for expert and other witnesses, "
				+ "and any judgment on the award rendered by the arbitrator may be entered in any "
				+ "court of competent jurisdiction. Nothing in this Section shall prevent either "
				+ "party from seeking injunctive or other equitable relief from the courts as "
				+ "necessary to prevent the actual or threatened infringement, misappropriation, "
				+ "or violation of that party's data security, Intellectual Property Rights, "
				+ "or other proprietary rights. ALL CLAIMS MUST BE BROUGHT IN THE PARTIES' INDIVIDUAL "
				+ "CAPACITY, AND NOT AS A PLAINTIFF OR CLASS MEMBER IN ANY PURPORTED CLASS OR "
				+ "REPRESENTATIVE PROCEEDING. FURTHERMORE, THE ARBITRATOR MAY NOT CONSOLIDATE MORE "
				+ "THAN ONE PERSON'S CLAIMS. YOU AGREE THAT, BY ENTERING INTO THIS AGREEMENT, YOU ARE "
				+ "WAIVING THE RIGHT TO A TRIAL BY JURY AND TO PARTICIPATE IN A CLASS ACTION.\n\n"
				+ "14. Severability. "
				+ "In the event that any one or more of the provisions of this Agreement "
				+ "are held to be invalid or otherwise unenforceable, the enforceability "
				+ "of the remaining provisions shall be unimpaired and enforced to the "
				+ "full extent permitted by law.\n\n"
				+ "15. Waiver. "
				+ "No failure or delay by either party in exercising any right, power or "
				+ "privilege hereunder shall operate as a waiver thereof, nor shall any single "
				+ "or partial exercise thereof preclude any other or further exercise thereof "
				+ "or the exercise of any other right, power or privilege hereunder.\n\n"
				+ "16. Assignment. "
			+ "User may not assign this Agreement or any rights or licenses granted to User "
			+ "under this Agreement without ExampleGuards prior written consent. "
					+ "ExampleGuard may "
			+ "assign this Agreement at any time in its sole discretion.\n\n"
			+ "17. Force Majeure. "
			+ "Neither party will be liable for failure to perform or delay in performance of "
			+ "any obligation under this Agreement if such failure or delay is due to fire, "
			+ "flood, earthquake, war (declared or undeclared), commercial impracticability, "
			+ "embargo, blockade, legal prohibition, governmental action, insurrection, damage, "
			+ "destruction or any other cause beyond the reasonable control of such party.\n\n"
			+ "18. Entire Agreement. "
			+ "This Agreement contains the entire agreement between ExampleGuard and User with "
			+ "respect to the subject matter hereof and supersedes and replaces any prior agreements "
			+ "between the parties with respect to such subject matter.");

		// Linkify scans the text currently in the view and attaches link spans to it, so it must
		// run after setText. A later setText would replace the text and drop the links. The mask
		// combines only WEB_URLS and EMAIL_ADDRESSES, so phone numbers and map addresses in the
		// text stay plain.
		Linkify.addLinks(txtTerms, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		// The accept button is the only way forward from this screen in this class. The check box
		// and the label only change state; they never navigate.
		btnIAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Acceptance is read from the check box at click time and is not written anywhere
				// by this activity. Any code that needs to know the user accepted has to learn it
				// some other way.
				if(mIAccept.isChecked()) {
					// The explicit Intent names MainDashBoardActivity directly, so the user always
					// lands on the dashboard after accepting here.
					Intent mIntent = new Intent(TermsConditionActivity.this,MainDashBoardActivity.class);
					// The "isfromregister" key is the same one TutorialScreenActivity reads with
					// getBoolean. There, false means leaving the tutorial opens
					// MainDashBoardActivity instead of just finishing.
					mIntent.putExtra("isfromregister", false);
					startActivity(mIntent);
					// overridePendingTransition has to follow startActivity to replace the default
					// animation for that transition. Here the dashboard slides in from the right
					// while this screen slides out to the left.
					overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
					// Finishing removes the terms screen from the back stack, so pressing Back on
					// the dashboard does not bring the agreement up again.
					finish();
				} else {
					// With the box unchecked, the user stays on this screen and only a toast
					// appears. ToastUtils is given the application context, not the activity.
					new ToastUtils(getApplicationContext()).showToast("Please Accept Terms & Conditions");
				}
			}
		});
	}
}
