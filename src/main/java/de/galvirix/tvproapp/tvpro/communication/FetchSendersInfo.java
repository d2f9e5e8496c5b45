/*
 * Loads the channel providers ("senders") from the server as a JSON array with Jackson, writes
 * them into the senders table in one batch and then refreshes the preferred channels from the same
 * list. getSendersInfo creates rows and retries on failure, counting attempts in the tryCounter
 * field under the instance lock. updateSendersInfo merges into existing rows and deletes stored
 * senders the server no longer lists. Background threads fill in missing group data:
 * getSendersGroup reads a sender resource to learn its group ID, then getSenderGroupTitle reads
 * the group resource for its name, both parsed from HAL JSON by Gson converters. The providers
 * field holds the last parsed list and is read by the batch callbacks.
 */
package de.galvirix.tvproapp.tvpro.communication;

import android.content.Context;

import ch.halarious.core.HalDeserializer;
import ch.halarious.core.HalExclusionStrategy;
import ch.halarious.core.HalLink;
import ch.halarious.core.HalResource;
import ch.halarious.core.HalSerializer;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.galvirix.tvproapp.tvpro.constants.UrlConstants;
import de.galvirix.tvproapp.tvpro.items.Channel;
import de.galvirix.tvproapp.tvpro.model.ShowProvider;
import de.galvirix.tvproapp.tvpro.persistency.TVProDBUtil;
import de.galvirix.tvproapp.tvpro.utils.JSONUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class FetchSendersInfo extends TVShowServerRequest {
	
	/**
	 * Counts requests across the recursive retries of getSendersInfo; it is set back to 0 when a
	 * chain succeeds or gives up.
	 */
	private int tryCounter;
	/**
	 * Overwritten by each getSendersInfo or updateSendersInfo call; the batch callbacks read this
	 * field, not a local copy.
	 */
	ArrayList<ShowProvider> providers = null;
	
	private FetchSendersInfo() {
		
	}
	
	public static FetchSendersInfo getInstance() {
		return FetchSendersInfoHolder.INSTANCE;
	}
	
	/**
	 * The instance is built when this holder class is first initialized, which the JVM does once,
	 * on the first getInstance call.
	 */
	private static class FetchSendersInfoHolder {
		
		public static final FetchSendersInfo INSTANCE = new FetchSendersInfo();
	}
	
	/**
	 * Loads the list of senders
	 * 
	 * @param activity
	 * @param requestURL
	 * @return true if there were sender loaded false otherwise
	 */
	public boolean getSendersInfo(final Context activity, final String requestURL) {
		// The lock is reentrant, so the recursive retry calls below re-enter it on the same
		// thread.
		synchronized(this) {
			// Example: if every request fails, the calls see tryCounter 1, 2, 3 and 4 and retry.
			// The fifth sees 5, resets it and returns false, so at most five requests are made.
			tryCounter++;
			
			final String response = requestServer(activity, requestURL, false);
			
			if(response != null) {
				
				providers = null;
				try {
					// Unknown JSON properties are ignored rather than failing the parse. If
					// parsing throws, providers stays null.
					providers = JSONUtil.defaultMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readerFor(new TypeReference<ArrayList<ShowProvider>>() {
					}).readValue(response);
				} catch(JsonParseException e) {
					e.printStackTrace();
				} catch(JsonMappingException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}
				
				if(providers != null && !providers.isEmpty()) {
					
					try {
						// Background group threads are started from inside the batch and update
						// rows on their own schedule, whenever the batch itself ends.
						TVProDBUtil.getDBHelper(activity).getSendersDAO().callBatchTasks(new Callable<Void>() {
							
							public Void call() throws Exception {
								
								for(final ShowProvider sender : providers) {
									// With no group ID and no title, the group ID is fetched
									// first; getSendersGroup then fetches the title if it is still
									// missing.
									if(sender.getGroupID() == -1 && sender.getGroupTitle() == null) {
										final Thread groupInfoThread = new Thread(new Runnable() {
											
											public void run() {
												getSendersGroup(sender, activity);
											}
										});
										groupInfoThread.start();
									}
									else if(sender.getGroupTitle() == null || sender.getGroupTitle().isEmpty() && sender.getGroupID() != -1 && sender.getGroupID() != 0) {
										final Thread groupInfoThread = new Thread(new Runnable() {
											
											public void run() {
												getSenderGroupTitle(sender, activity, null);
											}
										});
										groupInfoThread.start();
									}
									try {
										// A failing create prints its trace and the loop continues
										// with the next sender.
										TVProDBUtil.getDBHelper(activity).getSendersDAO().create(sender);
									} catch(SQLException e) {
										e.printStackTrace();
									}
								}
								return null;
							}
						});
						
						TVProDBUtil.getDBHelper(activity).getSendersDAO().getWrappedIterable().close();
						// Runs after the batch, with the full parsed list.
						Channel.updatePreferredChannels(activity, providers);
						
					} catch(Exception e) {
						e.printStackTrace();
					}
					// Success resets the counter, so the next call starts a fresh count of
					// retries.
					tryCounter = 0;
				}
				else {
					// Retries while tryCounter is below 5. The counter is a field shared across
					// calls, incremented at the top of each call and reset when a call chain ends.
					if(tryCounter < 5) {
						return getSendersInfo(activity, requestURL);
					}
					
					tryCounter = 0;
					return false;
				}
			}
			else {
				// A null response follows the same retry limit as an empty or unparsable one.
				if(tryCounter < 5) {
					return getSendersInfo(activity, requestURL);
				}
				
				tryCounter = 0;
				return false;
			}
		}
		// Only reached when the list was non-empty; an error thrown by the batch still prints a
		// trace and the method returns true.
		return true;
	}
	
	/**
	 * Makes a single request with no retry, takes no lock, and returns true in every case, so the
	 * result does not report success.
	 */
	public boolean updateSendersInfo(final Context context, final String requestURL) {
		
		final String response = requestServer(context, requestURL, false);
		
		if(response != null) {
			
			providers = null;
			try {
				providers = JSONUtil.defaultMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readerFor(new TypeReference<ArrayList<ShowProvider>>() {
				}).readValue(response);
			} catch(JsonParseException e) {
				e.printStackTrace();
			} catch(JsonMappingException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
			
			if(providers != null && !providers.isEmpty()) {
				
				try {
					TVProDBUtil.getDBHelper(context).getSendersDAO().callBatchTasks(new Callable<Void>() {
						
						public Void call() throws Exception {
							
							for(final ShowProvider sender : providers) {
								
								try {
									ShowProvider provider = TVProDBUtil.findShowProviderByID(context, sender.getProviderServerID());
									// Matching is by server ID. A new sender is created and its
									// group title fetched in the background; a stored row whose ID
									// differs is skipped.
									if(provider == null || provider.getProviderServerID() != sender.getProviderServerID()) {
										if(provider == null) {
											TVProDBUtil.getDBHelper(context).getSendersDAO().create(sender);
											
											final Thread groupInfoThread = new Thread(new Runnable() {
												
												public void run() {
													getSenderGroupTitle(sender, context, null);
												}
											});
											groupInfoThread.start();
										}
										continue;
									}
									
									// Copies the server's fields onto the stored row, including
									// the group ID, so the title fetch below already uses the new
									// group ID.
									if(provider != null) {
										
										provider.setStreamProviderShort(sender.getStreamProviderShort());
										provider.setGroupID(sender.getGroupID());
										provider.setStreamPoviderName(sender.getStreamPoviderName());
										provider.setTwitterSender(sender.getInhalt());
										provider.setType(sender.getType());
										provider.setLiveTvAvailable(sender.isLiveTvAvailable());
										
										final Thread groupInfoThread = new Thread(new Runnable() {
											
											public void run() {
												getSenderGroupTitle(provider, context, null);
											}
										});
										groupInfoThread.start();
										
										TVProDBUtil.getDBHelper(context).getSendersDAO().update(provider);

									}
								} catch(SQLException e) {
									e.printStackTrace();
								}
							}
							return null;
						}
					});
					
					TVProDBUtil.getDBHelper(context).getSendersDAO().getWrappedIterable().close();
					
					// Runs after the batch and deletes stored senders whose server ID is absent
					// from this response; the preferred channels are refreshed afterwards.
					removeInvalidSenders(context, providers);
					Channel.updatePreferredChannels(context, providers);
					
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * A group ID of 0 ends the method without a request. The reply is accepted only if it parses,
	 * its id equals the provider's group ID and its name is non-empty. Then the title is stored
	 * and the row updated, and the channel, when given, gets the title only after the update
	 * succeeded.
	 */
	public void getSenderGroupTitle(ShowProvider provider, Context context, Channel channel) {
		
		if(provider.getGroupID() == 0) {
			return;
		}
		final String response = requestServer(context, UrlConstants.GET_GROUP_INFO + provider.getGroupID(), false);
		
		if(response == null) {
			return;
		}
		
		final GroupResource groupRes = new GroupConverter().fromJson(response);
		// Example: a provider with group 5 and a reply with id 7 returns with nothing changed.
		if(groupRes == null || groupRes.id != provider.getGroupID() || (groupRes.name == null || groupRes.name.isEmpty())) {
			return;
		}
		
		provider.setGroupTitle(groupRes.name);
		
		try {
			TVProDBUtil.getDBHelper(context).getSendersDAO().update(provider);
			TVProDBUtil.getDBHelper(context).getSendersDAO().getWrappedIterable().close();
			
			if(channel != null) {
				channel.set_groupTitle(groupRes.name);
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Filled by Gson from the group reply. self is marked as a HAL link; id and name are compared
	 * and copied in getSenderGroupTitle.
	 */
	public class GroupResource implements HalResource {
		
		@HalLink
		private String self;
		
		private int id;
		
		private String name;
		
	}
	
	/**
	 * Wraps a Gson instance configured with the HAL serializer, a HAL deserializer for
	 * GroupResource and the HAL exclusion strategy; a new one is built for each reply.
	 */
	public class GroupConverter {
		
		private Gson gson;
		
		public GroupConverter() {
			final GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(HalResource.class, new HalSerializer());
			builder.registerTypeAdapter(HalResource.class, new HalDeserializer(GroupResource.class));
			builder.setExclusionStrategies(new HalExclusionStrategy());
			gson = builder.create();
		}
		
		public String toJson(final GroupResource res) {
			return gson.toJson(res, GroupResource.class);
		}
		
		/**
		 * Returns null when Gson throws a syntax or state error or yields null, so callers need
		 * only a null check.
		 */
		public GroupResource fromJson(final String json) {
			try {
				GroupResource groupRes = gson.fromJson(json, GroupResource.class);
				if(groupRes != null) {
					return groupRes;
				}
			} catch(IllegalStateException e) {
				e.printStackTrace();
			} catch(JsonSyntaxException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Fetches the sender's own resource by server ID; a reply with another id or with group_id -1
	 * leaves the provider unchanged.
	 */
	private void getSendersGroup(ShowProvider provider, Context context) {
		
		final String response = requestServer(context, UrlConstants.GET_SENDERS_INFO + provider.getProviderServerID(), false);
		
		if(response == null) {
			return;
		}
		
		final ProviderResource senderRes = new ProviderConverter().fromJson(response);
		if(senderRes == null || senderRes.id != provider.getProviderServerID() || senderRes.group_id == -1) {
			return;
		}
		// The group ID is stored before the title fetch, since getSenderGroupTitle requests the
		// group by this ID.
		provider.setGroupID(senderRes.group_id);
		try {
			TVProDBUtil.getDBHelper(context).getSendersDAO().update(provider);
			TVProDBUtil.getDBHelper(context).getSendersDAO().getWrappedIterable().close();
			
			if(provider.getGroupTitle() == null || provider.getGroupTitle().isEmpty()) {
				getSenderGroupTitle(provider, context, null);
			}
		} catch(SQLException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The fields mirror the sender reply; only id and group_id are read here.
	 */
	public class ProviderResource implements HalResource {
		
		@HalLink
		private String self;
		
		private boolean virtual;
		
		private String short_name;
		
		private String long_name;
		
		private int group_id;
		
		private int id;
		
	}
	
	/**
	 * Unlike GroupConverter, both toJson and fromJson go through HalResource.class, so the
	 * registered HAL adapters do the work and the result is cast to ProviderResource.
	 */
	public class ProviderConverter {
		
		private Gson gson;
		
		public ProviderConverter() {
			final GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(HalResource.class, new HalSerializer());
			builder.registerTypeAdapter(HalResource.class, new HalDeserializer(ProviderResource.class));
			builder.setExclusionStrategies(new HalExclusionStrategy());
			gson = builder.create();
		}
		
		public String toJson(final ProviderResource res) {
			return gson.toJson(res, HalResource.class);
		}
		
		public ProviderResource fromJson(final String json) {
			try {
				return (ProviderResource) gson.fromJson(json, HalResource.class);
			} catch(IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch(JsonSyntaxException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Deletes every stored sender whose server ID matches none in shouldContain. The flag stays
	 * true only when no match is found. Example: with stored IDs 1, 2 and 3 and a response of 1
	 * and 3, sender 2 is deleted.
	 */
	private void removeInvalidSenders(Context context, List<ShowProvider> shouldContain) {
		
		List<ShowProvider> senders = TVProDBUtil.findAllShowProviders(context);
		if(senders != null) {
			for(ShowProvider s : senders) {
				boolean isSenderInList = true;
				for(ShowProvider sender : shouldContain) {
					if(s.getProviderServerID() == sender.getProviderServerID()) {
						isSenderInList = false;
						break;
					}
				}
				if(isSenderInList) {
					try {
						
						// Each deletion is its own call; a failure prints the trace and the loop
						// goes on.
						TVProDBUtil.getDBHelper(context).getSendersDAO().delete(s);
						TVProDBUtil.getDBHelper(context).getSendersDAO().getWrappedIterable().close();
					} catch(SQLException e) {
						e.printStackTrace();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
