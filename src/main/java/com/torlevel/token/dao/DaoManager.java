/*
 * Builds one instance of each DAO from a single context and exposes them through getters, with
 * setters to swap any of them out. DAOs that extend BaseDao share the DBHelper singleton, and the
 * preference-based ones read and write named private files, so separate DaoManager objects see the
 * same stored data through those DAOs.
 */
package com.torlevel.token.dao;

import android.content.Context;

public class DaoManager {
	
	private TokenDao tokenDao;

	private LaunchLockDao launchLockDao;

	private PassportDao passportDao;

	private MessageDao messageDao;

	private AppRecoderDao recoderDao;

	private PNConfigDao pnConfigDao;
	
	private AdDao adDao;
	
	private EsalseDao esalseDao;

	/**
	 * All DAOs are created eagerly here; each constructor that goes through BaseDao also makes
	 * sure the DBHelper singleton exists.
	 */
	public DaoManager(Context ctx) {
		tokenDao = new TokenDao(ctx);
		launchLockDao = new LaunchLockDao(ctx);
		passportDao = new PassportDao(ctx);
		messageDao = new MessageDao(ctx);
		recoderDao = new AppRecoderDao(ctx);
		pnConfigDao = new PNConfigDao(ctx);
		adDao = new AdDao(ctx);
		esalseDao = new EsalseDao(ctx);
	}

	public TokenDao getTokenDao() {
		return tokenDao;
	}

	public void setTokenDao(TokenDao tokenDao) {
		this.tokenDao = tokenDao;
	}

	public LaunchLockDao getLaunchLockDao() {
		return launchLockDao;
	}

	public void setLaunchLockDao(LaunchLockDao launchLockDao) {
		this.launchLockDao = launchLockDao;
	}

	public PassportDao getPassportDao() {
		return passportDao;
	}

	public void setPassportDao(PassportDao passportDao) {
		this.passportDao = passportDao;
	}

	public MessageDao getMessageDao() {
		return messageDao;
	}

	public void setMessageDao(MessageDao messageDao) {
		this.messageDao = messageDao;
	}

	public AppRecoderDao getRecoderDao() {
		return recoderDao;
	}

	public void setRecoderDao(AppRecoderDao recoderDao) {
		this.recoderDao = recoderDao;
	}

	public PNConfigDao getPnConfigDao() {
		return pnConfigDao;
	}

	public void setPnConfigDao(PNConfigDao pnConfigDao) {
		this.pnConfigDao = pnConfigDao;
	}

	public AdDao getAdDao() {
		return adDao;
	}

	public void setAdDao(AdDao adDao) {
		this.adDao = adDao;
	}

	public EsalseDao getEsalseDao() {
		return esalseDao;
	}

	public void setEsalseDao(EsalseDao esalseDao) {
		this.esalseDao = esalseDao;
	}
	
}
