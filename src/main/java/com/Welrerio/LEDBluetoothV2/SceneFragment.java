/*
 * Shows saved lighting scenes in a three-column grid, sends a tapped scene to every device named
 * in the arguments, and runs the flows that create, rename, edit and delete scenes. onCreateView
 * reads the device ids and type, sizes the grid, then calls loadScenes; every later change calls
 * it again to rebuild the list and adapter from SceneStore, with an add tile last. A new scene
 * lives in editingScene while it passes through the image steps: gallery pick (request 25) or
 * camera capture (2), then crop (5), a name dialog and the scene editor (4), whose result decides
 * whether it is saved. Pictures are stored through PrefsStore under the scene's unique id, and
 * per-device lamp settings for a scene come from LampBeanStore.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.COMM.LedCommandCodec;
import com.Welrerio.LEDBluetoothV2.Common.PrefsStore;
import com.Welrerio.LEDBluetoothV2.Data.LampBeanStore;
import com.Welrerio.LEDBluetoothV2.Data.SceneItem;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampBean;
import com.Welrerio.LEDBluetoothV2.Data.SceneStore;
import com.Welrerio.LEDBluetoothV2.Model.MenuItem;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheetPopup;
import com.Welrerio.LEDBluetoothV2.adapter.SceneAdapter;
import com.lanlevio.camera.ImageUtils;
import com.aurora.LEDBlue.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import smb.android.controls.SMBActivityBase;
import smb.android.controls.SMBFragmentActivity;

public class SceneFragment extends LEDControlBaseFragment{
	
	
	@Override
	public void onDestroy() {
	        super.onDestroy();
	}
		
	Context context;
	private LinearLayout rootLayout;
	/**
	 * Scenes from SceneStore plus one trailing blank SceneItem that the adapter shows as the add
	 * tile, so grid positions index straight into this list.
	 */
	private ArrayList<SceneItem> scenes;
	private GridView gridView;
	private ArrayList<String> deviceUniIds;
	int deviceType;
	private SceneAdapter sceneAdapter;
	 /**
	  * Scene being created; set by createNewScene and read by the crop, name-dialog and editor
	  * results, so those steps rely on it still being set when they run.
	  */
	 private SceneItem editingScene;

	 /**
	  * Same ids as deviceUniIds in array form; each scene command is sent once per entry.
	  */
	 String[] deviceIds;
	 
	 /**
	  * Lets the anonymous callbacks reach the fragment for getActivity and startActivityForResult.
	  */
	 SceneFragment self = this;

	 private boolean firstLoad = true;
	    
	 /**
	  * Routes grid taps: the add tile, tapped or long-pressed, starts a new scene; a tap on a
	  * scene applies it; a long press opens a sheet whose item ids 1, 2 and 3 map to rename, edit
	  * and delete.
	  */
	 SceneAdapter.OnSceneActionListener adapterListener = new SceneAdapter.OnSceneActionListener() {
			
			@Override
			public void onSceneLongClicked(final int position, boolean isAdd) {
				if (isAdd) {
					createNewScene();
				} else {
					ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
                					MenuItem item =new MenuItem(1, getString(R.string.txt_Rename));
                					menuItems.add(item);
					item = new MenuItem(2, getString(R.string.txt_Edit));
            					menuItems.add(item);
					item = new MenuItem(3, getString(R.string.txt_delete));
            					menuItems.add(item);
						ActionSheetPopup popView = new ActionSheetPopup(context) {
							@Override
							public void onItemSelected(int groupIndex, MenuItem item) {
								if (item.id == 1) {
									renameScene(position);
								} else if(item.id == 2){
									editScene(position);
								} else if(item.id == 3){
									deleteScene(position);
								}
							}
						};
						popView.setItems(menuItems);
						popView.show(rootLayout);
				}
			}
			
			@Override
			public void onSceneClicked(int position, boolean isAdd) {
				if (isAdd) {
					createNewScene();
				} else {
					applyScene(position);
				}
			}
			
		};
		
		/**
		 * For each device, a lamp record stored for this scene and device wins over the scene's
		 * own color: type 1 sends its color, type 2 sends white at its brightness, any other type
		 * sends nothing to that device; with no record the scene color is sent.
		 */
		private void applyScene(int position) {

			LampBeanStore lampStore = new LampBeanStore(context);
		
			for (String deviceId : deviceIds) {
		
				SceneLampBean lampBean = lampStore.findDetails(scenes.get(position).getUniId(), deviceId);
				int color;
				if (lampBean != null) {
					if (lampBean.getType() == 1) {
						color = lampBean.getColor();
					} else if (lampBean.getType() == 2) {
						applyWhite(lampBean.getBrightness(), deviceId);
						continue;
					} else {
						continue;
					}
				} else {
					color = scenes.get(position).getColor();
				}
				applyColor(color, deviceId);
			}
		}
		 /**
		  * The command builder depends on deviceType; the command goes to deviceId alone. Unlisted
		  * types send nothing.
		  */
		 private void applyColor(int color, String deviceId) {
		     	
			 // Channels are taken from the packed color int, so alpha is dropped and each value is
			 // 0 to 255.
			 int r = Color.red(color);
		     	int g = Color.green(color);
		     	int b = Color.blue(color);
		     	byte[] command = null;
		     	if (deviceType == 3) {
		     		command = LedCommandCodec.buildTripleCommand(r, g, b);
		     	}
		     	else if ((deviceType == 20) || (deviceType == 21) || (deviceType == 52) || (deviceType == 245) || 
		         			(deviceType == 36) || (deviceType == 22) || (deviceType == 227)) {
		     		command = LedCommandCodec.buildLevelCommand(r, g, b);
		     	} else if (deviceType == 68) {
		     		// Types 68 and 84 send at once and return; applyWhite uses the same two
		     		// builders with other arguments, and for type 68 a different final byte, so
		     		// the two methods change together.
		     		command = LedCommandCodec.buildTailedCommand(r, g, b, 0, (byte) 240);
		     		ConnectionManager.getInstance().sendData(deviceId, command);
		     		return;
		     	} else if(deviceType == 84){
		     		command = LedCommandCodec.buildFourParamCommand(r, g, b, 0);
		     		ConnectionManager.getInstance().sendData(deviceId, command);
		     		return;
		     	}else {
		     		return;
		     	}
		     	ConnectionManager.getInstance().sendData(deviceId, command);
		    }
		    

		    /**
		     * Sends a white-only command at the given brightness to one device. Builder choice by
		     * deviceType parallels applyColor with its own type sets: types 4, 2, 18, 34 and 50
		     * appear only here, 3 and 227 only in applyColor. Unlisted types send nothing.
		     */
		    private void applyWhite(int brightness, String deviceId)
		    {
		        byte[] command = null;

		        if (deviceType == 4) {
		            command = LedCommandCodec.buildChecksummedCommand(0, 0, 0, brightness);
		        } else if ((deviceType == 20) || (deviceType == 21) || (deviceType == 52) || (deviceType == 245) || (deviceType == 36) || (deviceType == 22)) {
		            command = LedCommandCodec.buildModeCommand(brightness);
		        } else if ((deviceType == 2) || (deviceType == 18) || (deviceType == 34) || (deviceType == 50)) {
		            command = LedCommandCodec.buildPairCommand(brightness, 0);
		        } else if (deviceType == 68) {
		            command = LedCommandCodec.buildTailedCommand(0, 0, 0, brightness, (byte) 0x0F);
		            ConnectionManager.getInstance().sendData(deviceId, command);
		            return;
		        } else if (deviceType == 84) {
		            command = LedCommandCodec.buildFourParamCommand(0, 0, 0, brightness);
		            ConnectionManager.getInstance().sendData(deviceId, command);
		            return;
		        } else {
		            return;
		        }
		        
		        ConnectionManager.getInstance().sendData(deviceId, command); 
		    }

		 /**
		  * Opens the system image picker with request code 25, first asking for storage write
		  * permission (request code 113) when it is missing; a refusal does nothing.
		  */
		 @TargetApi(Build.VERSION_CODES.M)
		private void pickImageFromGallery() {
			LEDControlTabFragmentActivityBase parentActivity = (LEDControlTabFragmentActivityBase)this.getActivity();
				if (!parentActivity.hasPermission(permission.WRITE_EXTERNAL_STORAGE)) {
					parentActivity.requestPermissionIfNeeded(permission.WRITE_EXTERNAL_STORAGE, 
						self.getActivity().getString(R.string.permission_store2), 113, new LEDControlTabFragmentActivityBase.PermissionCallback() {
						
						@Override
						public void onResult(boolean granted) {
							if (granted) {
								Intent intent = new Intent(
										Intent.ACTION_PICK,
										android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						
								self.startActivityForResult(intent, 25);
							}
						}
					});
				} else {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
					self.startActivityForResult(intent, 25);
				}
		}
		 
		 /**
		  * Starts the camera with request code 2, asking it to write the photo to temp.jpg on
		  * external storage for later cropping; without camera permission it first asks (request
		  * code 111) and shows a toast if refused.
		  */
		 private void captureImage() {
			 LEDControlTabFragmentActivityBase parentActivity = (LEDControlTabFragmentActivityBase)this.getActivity();
				if (!parentActivity.hasPermission(permission.CAMERA)) {
					parentActivity.requestPermissionIfNeeded(permission.CAMERA, 
						self.getActivity().getString(R.string.permission_camere), 111, new LEDControlTabFragmentActivityBase.PermissionCallback() {
						
						@Override
						public void onResult(boolean granted) {
							if (granted) {
							    	Uri tempUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
							 
							    	Intent cameraIntent = new Intent(
								        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
							    	cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, tempUri);
							     
							     	self.startActivityForResult(cameraIntent, 2);
							} else {
								Toast.makeText(self.getActivity(), self.getActivity().getString(R.string.permission_camere), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					Uri tempUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
					 
					Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, tempUri);
			    	self.startActivityForResult(cameraIntent, 2);
				}
		}

		/**
		 * Replaces the scene list and builds a new adapter on each call, so callers only save or
		 * delete in the stores and then call this.
		 */
		private void loadScenes()
		    {
		        SceneStore store = new SceneStore(this.context);
		        this.scenes = store.getAll();
		        if (this.scenes == null) {
		            this.scenes = new ArrayList<SceneItem>();
		        }

		        // Ascending date order keeps scenes in creation order; the add tile is appended
		        // after sorting so it stays last.
		        if (scenes.size() > 0) {
		            java.util.Collections.sort(scenes, new java.util.Comparator() {
		                @Override
		                public int compare(Object lhs, Object rhs) {
		                    return compareByDate((SceneItem) lhs, (SceneItem) rhs);
		                }
			
					private int compareByDate(SceneItem lhs, SceneItem rhs) {	
						return lhs.getDate().compareTo(rhs.getDate());
					}
		            });
		        } else {
		            // Seed the default scenes on first load
		            if (PrefsStore.getInstance().isFirst("LEDSceneFragment"))
		            {
		            // Seeding needs an empty list and a still-set first-run flag for this key; the
		            // flag is cleared only after the three scenes are saved, so an unmounted card
		            // leaves it set and seeding is tried on a later empty load.
		            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		                Toast.makeText(this.context, this.context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
		            } else {

		            File sd = this.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

		            // With no app pictures directory the method returns before appending the add
		            // tile or setting an adapter.
		            if(sd == null){
		                Toast.makeText(this.context, this.context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
		                return;
		            }

		            AssetManager assetManager = this.context.getAssets();

		            SceneItem item = new SceneItem();
		            item.setUniId(UUID.randomUUID().toString());
		            item.setColor(-1);
		            item.setName(this.getString(R.string.text_Coral));
		            item.setDate(new java.util.Date(System.currentTimeMillis()));

		            scenes.add(item);

		            Bitmap bitmap = null;
		            // Each default scene's picture is read from the bundled assets and saved under
		            // that scene's id; a failed read is only logged, and the scene is still saved
		            // below.
		            try (InputStream in = assetManager.open("scene1.jpg")) {
		                bitmap = BitmapFactory.decodeStream(in);
		                PrefsStore.getInstance().saveBitmap(item.getUniId(), bitmap, sd);
		            } catch (IOException e) {
		                ThrowableExtension.printStackTrace(e);
		            }

		            SceneItem item2 = new SceneItem();
		            item2.setUniId(UUID.randomUUID().toString());
		            item2.setColor(-256);
		            item2.setName(this.getString(R.string.text_Dusk));
		            item2.setDate(new java.util.Date(System.currentTimeMillis()));
		            scenes.add(item2);

		            try (InputStream in = assetManager.open("scene2.jpg")) {
		                bitmap = BitmapFactory.decodeStream(in);
		                PrefsStore.getInstance().saveBitmap(item2.getUniId(), bitmap, sd);
		            } catch (IOException e) {
		                ThrowableExtension.printStackTrace(e);
		            }

		            SceneItem item3 = new SceneItem();
		            item3.setUniId(UUID.randomUUID().toString());
		            item3.setColor(Color.BLUE);
		            item3.setName(this.getString(R.string.text_Steppe));
		            item3.setDate(new java.util.Date(System.currentTimeMillis()));
		            scenes.add(item3);

		            try (InputStream in = assetManager.open("scene3.jpg")) {
		                bitmap = BitmapFactory.decodeStream(in);
		                PrefsStore.getInstance().saveBitmap(item3.getUniId(), bitmap, sd);
		            } catch (IOException e) {
		                ThrowableExtension.printStackTrace(e);
		            }

		            // Scenes are persisted after their pictures are written; the in-memory list
		            // already holds them for this load.
		            store.save(item);
		            store.save(item2);
		            store.save(item3);

		            PrefsStore.getInstance().setIsFirst("LEDSceneFragment", false);
		            }
		            }
		        }



		        scenes.add(new SceneItem());

			sceneAdapter = new SceneAdapter(this.context, adapterListener, scenes);
		        this.gridView.setAdapter(sceneAdapter);
		}

    private void initViews(View view) {
    	gridView = (GridView)view.findViewById(R.id.fragment_scene_gridView1);
    	rootLayout = (LinearLayout)view.findViewById(R.id.fragment_scene_layoutRoot);
    

		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Three columns by width: a 1080-pixel-wide screen gives 360-pixel columns, and integer
		// division drops any remainder.
		gridView.setColumnWidth(displayMetrics.widthPixels / 3);
	}
    
    /**
     * Offers gallery (item id 2) or camera (item id 1) as the picture source for editingScene;
     * both paths use files on external storage, so an unmounted card stops here with a toast.
     */
    private void showImageSourceDialog() {
    	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this.context, this.context.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
			return;
		}
    	ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        
        MenuItem item = new MenuItem(2, (String)context.getText(R.string.scene_profiles_selectedepot));
	menuItems.add(item);
        item = new MenuItem(1, (String)context.getText(R.string.scene_profiles_selectecamera));
     	menuItems.add(item);

     	ActionSheetPopup popView = new ActionSheetPopup(context) {
     		@Override
     		public void onItemSelected(int groupIndex, MenuItem item) {
     			if (item.id == 2) {
     				pickImageFromGallery();
     			} else if (item.id == 1) {
     				captureImage();
     			}
     		}
    	};
    	popView.setItems(menuItems);
     	popView.show(rootLayout);
    }
    
    private void createNewScene()
    {
        // A fresh random id keys the picture file and the scene record; the starting color is the
        // same value the first seeded scene gets.
        editingScene = new SceneItem();
        editingScene.setUniId(UUID.randomUUID().toString());
        editingScene.setColor(-1);

        showImageSourceDialog();
    }

/**
 * Shows an input dialog prefilled with the current name; the callback looks up the captured
 * position, saves the renamed scene and reloads, so that position must still point at the same
 * scene when the user confirms.
 */
private void renameScene(final int position) {
    	
        ((SMBFragmentActivity)this.self.getActivity()).showInputDialog("Rename", "", scenes.get(position).getName(), new SMBActivityBase.InputCallback() {
					
					@Override
					public void onInput(String newName) {
						SceneItem currentItem = scenes.get(position);
						
						currentItem.setName(newName);
						new SceneStore(context).save(currentItem);

						
						
						loadScenes();
					}
		});
}

    	/**
    	 * Removes the scene record, its picture and every lamp record for it, all keyed by the
    	 * scene's id, before loadScenes replaces the list that position indexes.
    	 */
    	private void deleteScene(int position) {
    		SceneStore store = new SceneStore(context);
    		store.delete(scenes.get(position).getUniId());
    		File sd = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    		PrefsStore.getInstance().deleteBitmap(scenes.get(position).getUniId(), sd);

    		LampBeanStore lampsStore = new LampBeanStore(context);
    		lampsStore.deleteBySceneId(scenes.get(position).getUniId());
    	
    		loadScenes();
    	}
    
    	/**
    	 * Opens the scene editor for an existing scene with request code 3; the result reloads the
    	 * grid only when the editor reports a changed background picture.
    	 */
    	private void editScene(int position) {
    		Intent intent = new Intent(context, SceneActivity.class);
    		intent.putStringArrayListExtra("DeviceUniIDs", this.deviceUniIds);
    		intent.putExtra("SceneUniId", scenes.get(position).getUniId());
    		intent.putExtra("SceneName", scenes.get(position).getName());
    		intent.putExtra("DeviceType", this.deviceType);
    		this.startActivityForResult(intent, 3);
    	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
        View fragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_scene, null);
        context = getActivity();
    	
    	// Device ids arrive as a list and are copied into deviceIds for per-device sends; the list
    	// itself is kept to forward to the scene editor.
    	if (this.getArguments() != null) {
    		deviceUniIds = getArguments().getStringArrayList("DeviceUniIDs");
    		deviceIds = new String[deviceUniIds.size()];
    		deviceIds = deviceUniIds.toArray(deviceIds);
    		deviceType = getArguments().getInt("DeviceType");
    	}

        // Views must be bound before loadScenes, which sets the adapter on gridView.
        initViews(fragmentView);
        
        loadScenes();
        
        return fragmentView;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Bitmap bitmap = null;
        File sd = null;

    	// Existing-scene editor result: only result code 3 with isBackgroundBitmapChange true
    	// leads to a reload.
    	if (requestCode == 3) {
    		if (resultCode == 3) {
    			// Scene activity callback
    			boolean changedImage = data.getBooleanExtra("isBackgroundBitmapChange", false);
    			
    			if (!changedImage) {
    				return;
    			}
    			
    			loadScenes();
    		}	
    	} else if (requestCode == 4) {
    		// New scene returned from the scene editor
    		if (data != null) {
    			// New-scene editor result: if it was not saved, the picture already stored under
    			// editingScene's id is deleted and the pending scene dropped; otherwise it is
    			// stamped with the current time, which places it last in date order, saved, and
    			// the list reloaded.
    			boolean isSave = data.getBooleanExtra("isSave", false);
    			if (!isSave) {
    				sd = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    				PrefsStore.getInstance().deleteBitmap(editingScene.getUniId(), sd);
    				editingScene = null;
    				return;
    			}
    			
    			editingScene.setDate(new java.util.Date(System.currentTimeMillis()));
    			
    			SceneStore store = new SceneStore(context);
    			store.save(editingScene);
    			
    			loadScenes();
    		}
    
    	} else if (requestCode == 1) {
    		// Reads temp.jpg directly, stores it under editingScene's id and opens the editor with
    		// request code 4, with no crop or name step.
    		File destFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
    	    	Uri destUri = Uri.fromFile(destFile);
	        
    		try (InputStream in = context.getContentResolver().openInputStream(destUri)) {
    			bitmap = BitmapFactory.decodeStream(in);
    			destFile.delete();
    				            		
    				sd = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    				PrefsStore.getInstance().saveBitmap(editingScene.getUniId(), bitmap, sd);
    	        	
    	            	Intent intent = new Intent(context, SceneActivity.class);
    	        	intent.putStringArrayListExtra("DeviceUniIDs", this.deviceUniIds);
    	        	intent.putExtra("SceneUniId", editingScene.getUniId());
    	        	intent.putExtra("SceneName", editingScene.getName());
    	        	intent.putExtra("DeviceType", this.deviceType);
    	        	
    	        	this.startActivityForResult(intent, 4);
    		} catch (IOException e) {
    				ThrowableExtension.printStackTrace(e);
    		}
    	} else if (requestCode == 2 && resultCode == android.app.Activity.RESULT_OK) {
    		
    		// A successful capture in temp.jpg goes to the crop activity, which writes to
    		// temp1.jpg and returns with request code 5.
    		Uri sourceUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
    		Uri destUri = Uri.fromFile((new File(Environment.getExternalStorageDirectory(), "temp1.jpg")));
    		Intent cropIntent = ImageUtils.createCropIntent(sourceUri, destUri);
    	            	
    		this.startActivityForResult(cropIntent, 5);	
    	} else if (requestCode == 5) {
    		// Crop result: the camera's temp.jpg is removed, then the cropped temp1.jpg is
    		// decoded, deleted and saved under editingScene's id before the name dialog; if
    		// temp1.jpg cannot be opened the exception is logged and the flow ends.
    		File destFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
    	    
    		if (destFile.exists()) {
    				destFile.delete();
    		}
    	    
    		destFile = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
    		Uri destUri = Uri.fromFile(destFile);

    		try (InputStream in = context.getContentResolver().openInputStream(destUri)) {
    			bitmap = BitmapFactory.decodeStream(in);
    			destFile.delete();
    				    	            	
    			sd = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    			PrefsStore.getInstance().saveBitmap(editingScene.getUniId(), bitmap, sd);
    						    	
    			showNameDialog((String)context.getText(R.string.scene_createScene), 
    					(String)context.getText(R.string.scene_SceneName),
    					(String)context.getText(R.string.scene_newScene));
    		} catch (IOException e) {
    				ThrowableExtension.printStackTrace(e);
    		}
    	} else if (requestCode == 25) {
    		if (data != null) {
    			
    			
    			// Gallery result: the image's file path is looked up through the media DATA
    			// column, and the flow ends when there is no cursor or no path; that file is then
    			// cropped into temp1.jpg like a camera photo.
    			Uri imageUri = data.getData();
    	        	
    	        	String[] filePathColumn = {MediaStore.Images.Media.DATA};             
    	        	Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
    	    		if (cursor == null) {
    	    			return;
    	    		}
    	        	
    	    		cursor.moveToFirst();
    	        	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
    	        	String picturePath = cursor.getString(columnIndex);
    	        	cursor.close();
    	        
    	    		if(picturePath == null)
    	    		{
    	    			return;
    	    		}
    	    		        	
    	    		Uri sourceUri = Uri.fromFile(new File(picturePath)); 
    	    		Uri destUri = Uri.fromFile((new File(Environment.getExternalStorageDirectory(), "temp1.jpg")));

    	    		Intent cropIntent = ImageUtils.createCropIntent(sourceUri, destUri);
    		        	
    	    		this.startActivityForResult(cropIntent, 5);	
    		}
    					
    	}
    }
    
    /**
     * Asks for the new scene's name, prefilled with defaultName; confirming stores it on
     * editingScene and opens the scene editor with request code 4, while cancel only closes the
     * dialog.
     */
    public void showNameDialog(String title, String message, String defaultName) {
		final EditText edittext = new EditText(context);
		edittext.setText(defaultName);

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setView(edittext);
		builder.setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int whichButton) {
				
				editingScene.setName(edittext.getText().toString());

				Intent intent = new Intent(context, SceneActivity.class);
	    		intent.putStringArrayListExtra("DeviceUniIDs", deviceUniIds);
	    		intent.putExtra("SceneUniId", editingScene.getUniId());
	    		intent.putExtra("SceneName", editingScene.getName());
	    		intent.putExtra("DeviceType", deviceType);
		    		
	    		startActivityForResult(intent, 4);
			}
		});
		builder.setNegativeButton(R.string.str_cancel,null);
		builder.show();
	}
}
